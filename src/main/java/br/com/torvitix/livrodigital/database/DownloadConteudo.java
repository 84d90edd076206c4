/*
 * Records which version of each downloaded item is on the device, keyed by content id, book id and
 * a type string. Each save deletes the matching earlier row before inserting, so one row remains
 * per id pair and type.
 */
package br.com.torvitix.livrodigital.database;

import br.com.torvitix.livrodigital.global.ContentItem;

import com.orm.SugarRecord;
import com.orm.dsl.Table;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.List;

@Table(name="DownloadConteudo")
public class DownloadConteudo extends SugarRecord {

    public int id_conteudo;
    public String versionConteudo;
    public int id_livro;
    public String type;

    /**
     * Looks up by content id and type only, ignoring id_livro, and returns the first match's
     * version. An empty string means no record, while null means the query threw.
     */
    public static String getById(int id, String type) {
        try {
            List<DownloadConteudo> mAux = Select.from(DownloadConteudo.class)
                    .where(Condition.prop("IDCONTEUDO")
                                    .eq(id),
                             Condition.prop("TYPE").eq(type))
                    .list();

            if (mAux == null || mAux.size() == 0)
                return "";
            else
                return mAux.get(0).versionConteudo;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static void saveNewContent(ContentItem contentItem, String type) {
        // Only the earlier row of this type goes; a row of another type with the same ids stays.
        deleteItem(contentItem.getIdContent(), contentItem.getIdBook(), type);
        DownloadConteudo conteudo = new DownloadConteudo();
        conteudo.id_conteudo = contentItem.getIdContent();
        conteudo.type = type;
        conteudo.versionConteudo = contentItem.getVersion();
        // The item's idBook is stored as the livro id, and deleteItem matches on it the same
        // way.
        conteudo.id_livro = contentItem.getIdBook();
        conteudo.save();
    }

    /**
     * For a book's cover, the book's idd fills both the content id and the book id, and the
     * version comes from od_capa_version. A null book saves nothing.
     */
    public static void saveNewContent(Livros livro, String type) {
        if (livro == null)
            return;
        deleteItem(livro.idd, livro.idd, type);
        DownloadConteudo conteudo = new DownloadConteudo();
        conteudo.id_conteudo = livro.idd;
        conteudo.type = type;
        conteudo.versionConteudo = livro.od_capa_version;
        conteudo.id_livro = livro.idd;
        conteudo.save();
    }

    public static void deleteItem(int id, int idLivro, String type) {
        try {
            // The ids are passed as strings to fill the ? placeholders. A delete failure is only
            // printed, and the callers save their new row anyway.
            deleteAll(DownloadConteudo.class, "IDCONTEUDO = ? AND IDLIVRO = ? AND TYPE = ?", String.valueOf(id), String.valueOf(idLivro), type);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void deleteAll() {
        try {
            deleteAll(DownloadConteudo.class);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
