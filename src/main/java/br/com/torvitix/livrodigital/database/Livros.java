/*
 * Stores the book catalogue in the Livros table. parse replaces it from a JSON array, and lookups
 * find a book by its JSON id or by its cover code. Each lookup runs its own query and returns the
 * first match, giving null for no match or for any exception, which is swallowed without printing.
 * Besides the JSON fields, each row carries the integer flags to_update, onQueue and downloaded,
 * plus a decrypting flag that is read and set as a boolean.
 */
package br.com.torvitix.livrodigital.database;

import br.com.torvitix.livrodigital.global.Global;

import com.orm.SugarRecord;
import com.orm.dsl.Table;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Table(name="Livros")
public class Livros extends SugarRecord {
    public int idd;
    public String nome;
    public String capa;
    public String slug;
    public int id_serie;
    public String nome_serie;
    public String slug_serie;
    public int id_segmento;
    public String nome_segmento;
    public String slug_segmento;
    public String od_capa;
    public String od_capa_code;
    public String od_capa_version;
    public String od_capa_package;
    public String od_capa_url;
    public int to_update;
    private int decrypting;
    public int onQueue;
    public int downloaded;

    /**
     * Gives an empty list on failure rather than null.
     */
    public static List<Livros> getAll() {
        try {
            return Select.from(Livros.class).list();
        } catch (Exception ex) {
            return new ArrayList<>();
        }
    }

    /**
     * Only a stored 1 reads as true, and setDecrypting writes either 1 or 0.
     */
    public boolean getDecrypting() {
        return decrypting == 1;
    }

    public void setDecrypting(boolean decrypting) {
        if (decrypting) {
            this.decrypting = 1;
        }
        else
        {
            this.decrypting = 0;
        }
    }

    /**
     * Matches the od_capa_code field, queried as column ODCAPACODE.
     */
    public static Livros getByCode(String code) {
        try {
            List<Livros> mAux = Select.from(Livros.class).where(Condition.prop("ODCAPACODE").eq(code)).list();
            if (mAux == null || mAux.size() == 0)
                return null;
            else
                return mAux.get(0);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Matches IDD, the id from the JSON, not the row's own record id.
     */
    public static Livros get(int id) {
        try {
            List<Livros> mAux = Select.from(Livros.class).where(Condition.prop("IDD").eq(id)).list();
            if (mAux == null || mAux.size() == 0)
                return null;
            else
                return mAux.get(0);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns the book's nome_segmento, the segment name rather than its id or slug.
     */
    public static String getSegmento(int id) {
        try {
            List<Livros> mAux = Select.from(Livros.class).where(Condition.prop("IDD").eq(id)).list();
            if (mAux == null || mAux.size() == 0)
                return null;
            else
                return mAux.get(0).nome_segmento;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns slug_serie, not nome_serie.
     */
    public static String getSerie(int id) {
        try {
            List<Livros> mAux = Select.from(Livros.class).where(Condition.prop("IDD").eq(id)).list();
            if (mAux == null || mAux.size() == 0)
                return null;
            else
                return mAux.get(0).slug_serie;
        } catch (Exception ex) {
            return null;
        }
    }

    public static void parse(JSONArray items)
    {
        // Every earlier row is removed first, so the three flags set below restart at 0 for every
        // book on each parse.
        deleteAll();
        for (int i = 0; i < items.length(); i++) {
            // Each item has its own try block. An item whose id, id_serie or id_segmento is not
            // numeric is skipped, and the other items are still saved.
            try {
                JSONObject item = (JSONObject) items.get(i);
                Livros livro = new Livros();
                livro.idd = Integer.parseInt(Global.formatText(Global.getObject(item,"id")));
                livro.nome = Global.formatText(Global.getObject(item,"nome"));
                // Removes CRLF and LF line breaks, so "ab\r\ncd" becomes "abcd". A lone CR stays.
                livro.capa = Global.formatText(Global.getObject(item,"capa")).replaceAll("(\r\n|\n)", "");
                livro.slug = Global.formatText(Global.getObject(item,"slug"));
                livro.id_serie = Integer.parseInt(Global.formatText(Global.getObject(item,"id_serie")));
                livro.nome_serie = Global.formatText(Global.getObject(item,"nome_serie"));
                livro.slug_serie = Global.formatText(Global.getObject(item,"slug_serie"));
                livro.id_segmento = Integer.parseInt(Global.formatText(Global.getObject(item,"id_segmento")));
                livro.nome_segmento = Global.formatText(Global.getObject(item,"nome_segmento"));
                livro.slug_segmento = Global.formatText(Global.getObject(item,"slug_segmento"));
                livro.od_capa = Global.formatText(Global.getObject(item,"od_capa"));
                livro.od_capa_code = Global.formatText(Global.getObject(item,"od_capa_code"));
                livro.od_capa_version = Global.formatText(Global.getObject(item,"od_capa_version"));
                livro.od_capa_package = Global.formatText(Global.getObject(item,"od_capa_package"));
                livro.od_capa_url = Global.formatText(Global.getObject(item,"od_capa_url"));
                livro.to_update = 0;
                livro.onQueue = 0;
                livro.downloaded = 0;
                livro.save();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void deleteAll() {
        try {
            deleteAll(Livros.class);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
