/*
 * Stores subject rows in the Disciplinas table, filled by parse from a JSON object and read back
 * all at once, by book or by id. Each key of the JSON object serves as the book id for every
 * subject in its array, and parse clears the table before loading.
 */
package br.com.torvitix.livrodigital.database;

import br.com.torvitix.livrodigital.global.Global;

import com.orm.SugarRecord;
import com.orm.dsl.Table;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Table(name="Disciplinas")
public class Disciplinas extends SugarRecord {
    public int idd;
    public String nome;
    public String slug;
    public int id_livro;

    /**
     * Yields an empty list when the query throws. getByLivro instead yields null, both on failure
     * and when nothing matches.
     */
    public static List<Disciplinas> getAll() {
        try {
            return Select.from(Disciplinas.class).list();
        } catch (Exception ex) {
            return new ArrayList<>();
        }
    }

    public static List<Disciplinas> getByLivro(int idLivro) {
        try {
            List<Disciplinas> mAux = Select.from(Disciplinas.class)
                    .where(Condition.prop("IDLIVRO")
                            .eq(idLivro))
                    .list();

            if (mAux == null || mAux.size() == 0)
                return null;
            else
                return mAux;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Matches IDD, the id from the JSON, and returns the first match or null.
     */
    public static Disciplinas getDisciplina(int id) {
        try {
            List<Disciplinas> mAux = Select.from(Disciplinas.class)
                    .where(Condition.prop("IDD")
                            .eq(id))
                    .list();

            if (mAux == null || mAux.size() == 0)
                return null;
            else
                return mAux.get(0);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static void parse(JSONObject mJsonDisciplinas) {
        Disciplinas.deleteAll();
        Iterator<String> segmentos = mJsonDisciplinas.keys();
        while(segmentos.hasNext())
        {
            String segmento = segmentos.next();

            try {
                // A bad item ends the loop for its key only. Earlier items stay saved, and other
                // keys are still read.
                JSONArray jsonObjects = mJsonDisciplinas.getJSONArray(segmento);

                for (int i = 0; i < jsonObjects.length(); i++)
                {
                    JSONObject jsonContents = (JSONObject) jsonObjects.get(i);

                    Disciplinas mDisciplinas = new Disciplinas();
                    mDisciplinas.idd = Integer.parseInt(Global.formatText(Global.getObject(jsonContents,"id")));
                    mDisciplinas.nome = Global.formatText(Global.getObject(jsonContents,"nome"));
                    mDisciplinas.slug = Global.formatText(Global.getObject(jsonContents,"slug"));
                    // The key must parse as an integer. If it does not, the first item under that
                    // key throws before its save, so nothing under that key is stored.
                    mDisciplinas.id_livro = Integer.parseInt(segmento);
                    mDisciplinas.save();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    public static void deleteAll() {
        try {
            deleteAll(Disciplinas.class);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
