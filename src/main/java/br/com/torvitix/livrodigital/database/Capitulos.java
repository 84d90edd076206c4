/*
 * Stores chapter rows in the Capitulos table and queries them by code, by chapter id, by unit and
 * by book. parse replaces the whole table from a JSON object whose keys each map to an array of
 * chapter objects. The unit a chapter belongs to comes from its own id_unidade entry, not from the
 * key. The list queries return null instead of an empty list and re-sort their results with
 * CustomComparatorCapitulos, so callers must check for null.
 */
package br.com.torvitix.livrodigital.database;

import br.com.torvitix.livrodigital.global.CustomComparatorCapitulos;
import br.com.torvitix.livrodigital.global.Global;

import com.orm.SugarRecord;
import com.orm.dsl.Table;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Table(name="Capitulos")
public class Capitulos extends SugarRecord {
    public int idd;
    public String nome;
    public String slug;
    public String code;
    public String packageCap;
    public String versionCap;
    public String url;
    private int decrypting;
    public int id_unidade;

    public static void parse(JSONObject cap)
    {
        // The table is cleared before any parsing, so a failure part-way leaves only the rows
        // saved up to that point.
        Capitulos.deleteAll();
        Iterator<String> units = cap.keys();
        while(units.hasNext())
        {
            String unit = units.next();
            // An exception on any item, such as a non-numeric id or id_unidade reaching
            // Integer.parseInt, stops the rest of that key's array. Items already saved stay, and
            // the remaining keys are still parsed.
            try {
                JSONArray jsonObjects = cap.getJSONArray(unit);

                for (int i = 0; i < jsonObjects.length(); i++)
                {

                    JSONObject jsonContents = (JSONObject) jsonObjects.get(i);

                    Capitulos mCapitulos = new Capitulos();
                    mCapitulos.idd = Integer.parseInt(Global.formatText(Global.getObject(jsonContents,"id")));
                    mCapitulos.nome = Global.formatText(Global.getObject(jsonContents,"nome"));
                    mCapitulos.slug = Global.formatText(Global.getObject(jsonContents,"slug"));
                    mCapitulos.code = Global.formatText(Global.getObject(jsonContents,"code"));
                    mCapitulos.packageCap = Global.formatText(Global.getObject(jsonContents,"package"));
                    mCapitulos.versionCap = Global.formatText(Global.getObject(jsonContents,"version"));
                    mCapitulos.url = Global.formatText(Global.getObject(jsonContents,"url"));
                    mCapitulos.id_unidade = Integer.parseInt(Global.formatText(Global.getObject(jsonContents,"id_unidade")));
                    mCapitulos.save();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the first row whose CODE equals code, or null when none matches or the query throws.
     */
    public static Capitulos getByCode(String code) {
        Capitulos mCapitulo = null;
        try {
            mCapitulo = Select.from(Capitulos.class)
                    .where(Condition.prop("CODE")
                            .eq(code))
                    .first();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return mCapitulo;
    }

    public static List<Capitulos> getAllByLivro(int idLivro) {
        try {
            // The WHERE on LIVROS.IDD drops rows with no matching unit or book, so only chapters
            // linked through UNIDADES to the given book are returned.
            List<Capitulos> mAux = findWithQuery(Capitulos.class, "SELECT CAPITULOS.* FROM CAPITULOS  LEFT JOIN UNIDADES ON CAPITULOS.IDUNIDADE = UNIDADES.IDD LEFT JOIN LIVROS ON UNIDADES.IDLIVRO = LIVROS.IDD WHERE LIVROS.IDD = ? ORDER BY CAPITULOS.IDUNIDADE ASC, CAPITULOS.IDD ASC", String.valueOf(idLivro));

            if (mAux == null || mAux.size() == 0)
                return null;
            else
            {
                // Collections.sort is stable, so chapters the comparator counts as equal keep the
                // SQL order by unit and then idd.
                Collections.sort(mAux, new CustomComparatorCapitulos());
                return mAux;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static List<Capitulos> getAllPath(int idUnidade, int segmento) {
        String orderBy = null;
        // Twelve segment values order by the record id and all others order by name. The
        // comparator sort below still decides the final order, with this SQL order kept only among
        // ties.
        if (segmento == 15 || segmento == 16 || segmento == 17 || segmento == 32 || segmento == 33 || segmento == 34 || segmento == 49 || segmento == 50 || segmento == 51 || segmento == 66 || segmento == 67 || segmento == 68) {
            orderBy = "CAPITULOS.IDUNIDADE ASC, CAPITULOS.ID ASC";
        }
        else
        {
            orderBy = "CAPITULOS.IDUNIDADE ASC, CAPITULOS.NOME ASC";
        }
        try {
            List<Capitulos> mAux = Select.from(Capitulos.class)
                    .where(Condition.prop("IDUNIDADE")
                            .eq(idUnidade))
                    .orderBy(orderBy)
                    .list();

            if (mAux == null || mAux.size() == 0)
                return null;
            else
            {
                // Same stable re-sort as in getAllByLivro.
                Collections.sort(mAux, new CustomComparatorCapitulos());
                return mAux;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

    }

    /**
     * Matches on IDD, the chapter id taken from the JSON, not the row's own record id.
     */
    public static Capitulos getCapitulo(int idCapitulo) {
        try {
            List<Capitulos> mAux = Select.from(Capitulos.class)
                    .where(Condition.prop("IDD")
                            .eq(idCapitulo))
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

    /**
     * The flag is kept as 1 or 0, and any value other than 1 reads as false.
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

    public static void deleteAll() {
        try {
            deleteAll(Capitulos.class);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
