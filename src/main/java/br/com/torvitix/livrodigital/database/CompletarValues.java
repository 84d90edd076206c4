/*
 * Stores one JSON string per path in the CompletarValues table. getByPath reads it back and
 * returns null when nothing is stored or the query fails.
 */
package br.com.torvitix.livrodigital.database;

import com.orm.SugarRecord;
import com.orm.dsl.Table;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.List;

@Table(name="CompletarValues")
public class CompletarValues extends SugarRecord {
    public String path;
    public String jsonValue;

    public static CompletarValues getByPath(String path) {
        try {
            List<CompletarValues> mAux = Select.from(CompletarValues.class).where(Condition.prop("PATH").eq(path)).list();
            if (mAux == null || mAux.size() == 0)
                return null;
            else
                return mAux.get(0);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Ignores the instance it is called on. It removes every row with this path and then saves a
     * fresh row, so getByPath sees the new value. If the delete throws, the save still runs and
     * getByPath returns whichever match comes first.
     */
    public void updateJson(String path, String jsonValue) {
        try {
            deleteAll(CompletarValues.class, "PATH = ?", path);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        CompletarValues mCompletarValues = new CompletarValues();
        mCompletarValues.path = path;
        mCompletarValues.jsonValue = jsonValue;
        mCompletarValues.save();
    }

    public static void deleteAll() {
        try {
            deleteAll(CompletarValues.class);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
