/*
 * Keeps one app-level record of a counter, a show flag and a version string in the AppCount table.
 * getCount, getShow and getVersion read the first row returned and fall back to fixed defaults
 * when the table is empty or the query throws. Both save methods clear the table before saving a
 * new row, so one row remains after each write.
 */
package br.com.torvitix.livrodigital.database;

import com.orm.SugarRecord;
import com.orm.dsl.Table;
import com.orm.query.Select;

import java.util.List;

@Table(name="AppCount")
public class AppCount extends SugarRecord {
    public int idd;
    public int countApp;
    public String show;
    public String version;

    /**
     * Returns the number of stored rows, or 0 when the query fails. The save methods use it to
     * tell whether an earlier row exists.
     */
    public static int getAll() {
        try {
            List<AppCount> mAux = Select.from(AppCount.class)
                    .list();

            if (mAux == null || mAux.size() == 0)
                return 0;
            else
                return mAux.size();
        } catch (Exception ex) {
            return 0;
        }
    }

    public static int getCount() {

        try {
            List<AppCount> mAux = Select.from(AppCount.class)
                    .list();

            if (mAux == null || mAux.size() == 0)
                return 0;
            else
                return mAux.get(0).countApp;
        } catch (Exception ex) {
            return 0;
        }
    }

    public static String getShow() {

        try {
            List<AppCount> mAux = Select.from(AppCount.class)
                    .list();

            // An empty table reads as "no". A stored row returns its show value as it was saved.
            if (mAux == null || mAux.size() == 0)
                return "no";
            else
                return mAux.get(0).show;
        } catch (Exception ex) {
            return "no";
        }
    }

    public static String getVersion() {

        try {
            List<AppCount> mAux = Select.from(AppCount.class)
                    .list();

            if (mAux == null || mAux.size() == 0)
                return "0";
            else
                return mAux.get(0).version;
        } catch (Exception ex) {
            return "0";
        }
    }

    public static void saveAppCount(int count, String show) {

        String mShow = show;

        // With no earlier row the given show is ignored and "yes" is stored, so saveAppCount(3,
        // "no") on an empty table saves count 3 with show "yes". With a row present the given
        // value is kept.
        int size = getAll();
        if (size > 0) {
            deleteAll();
        } else {
            mShow = "yes";
        }

        AppCount appCount = new AppCount();
        appCount.idd = 1;
        appCount.countApp = count;
        appCount.show = mShow;
        appCount.version = "1";
        appCount.save();
    }

    /**
     * Unlike saveAppCount, this stores the given show value even when the table was empty.
     */
    public static void saveShow(int count, String show) {

        int size = getAll();
        if (size > 0) {
            deleteAll();
        }

        AppCount appCount = new AppCount();
        appCount.idd = 1;
        appCount.countApp = count;
        appCount.show = show;
        appCount.version = "1";
        appCount.save();
    }
    public static void deleteAll() {
        try {
            deleteAll(AppCount.class);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

}
