/*
 * Stores one JSON string per path in the LacunasValues table. getByPath reads it back and gives
 * null when nothing matches or the query fails.
 */
package br.com.torvitix.livrodigital.database;

import com.orm.SugarRecord;
import com.orm.dsl.Table;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.List;

@Table(name="LacunasValues")
public class LacunasValues extends SugarRecord {
    public String path;
    public String jsonValue;

    public static LacunasValues getByPath(String path) {
        try {
            List<LacunasValues> mAux = Select.from(LacunasValues.class).where(Condition.prop("PATH").eq(path)).list();
            if (mAux == null || mAux.size() == 0)
                return null;
            else
                return mAux.get(0);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Uses no state of its own instance. Every row with the path is deleted and a new row saved. A
     * failed delete is printed and the save still goes ahead, leaving getByPath to return the
     * first match.
     */
    public void updateJson(String path, String jsonValue) {
        try {
            deleteAll(LacunasValues.class, "PATH = ?", path);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        LacunasValues mLacunasValues = new LacunasValues();
        mLacunasValues.path = path;
        mLacunasValues.jsonValue = jsonValue;
        mLacunasValues.save();
    }

    public static void deleteAll() {
        try {
            deleteAll(LacunasValues.class);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
