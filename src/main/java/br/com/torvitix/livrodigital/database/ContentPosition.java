/*
 * Keeps an x and y position for each path in the ContentPosition table.
 */
package br.com.torvitix.livrodigital.database;

import com.orm.SugarRecord;
import com.orm.dsl.Table;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.List;

@Table(name="ContentPosition")
public class ContentPosition extends SugarRecord {
    public String odpath;
    public int positionx;
    public int positiony;

    /**
     * On a miss, a row with both positions at 0 is saved and returned. Callers therefore get null
     * only when the query or the save throws.
     */
    public static ContentPosition get(String odPath) {
        try {
            List<ContentPosition> mAux = Select.from(ContentPosition.class)
                    .where(Condition.prop("ODPATH")
                            .eq(odPath))
                    .list();

            if (mAux == null || mAux.size() == 0)
            {
                ContentPosition contentPosition = new ContentPosition();
                contentPosition.odpath = odPath;
                contentPosition.positionx = 0;
                contentPosition.positiony = 0;
                contentPosition.save();
                return contentPosition;
            }
            else
                return mAux.get(0);
        } catch (Exception ex) {
            return null;
        }
    }
}
