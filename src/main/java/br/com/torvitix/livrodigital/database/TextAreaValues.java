/*
 * Stores one JSON string per path: updateJson writes it and getByPath reads it back, returning
 * null when no row matches or the query throws.
 */
package br.com.torvitix.livrodigital.database;

import com.orm.SugarRecord;
import com.orm.dsl.Table;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.List;

@Table(name = "TextAreaValues")
public class TextAreaValues extends SugarRecord {

	public String path;
	public String jsonValue;

	public static TextAreaValues getByPath(String path) {

		try {
			List<TextAreaValues> list = Select.from(TextAreaValues.class).where(Condition.prop("PATH").eq(path)).list();

			if (list == null || list.size() == 0) {
				return null;
			}

			return list.get(0);
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * Deletes every row with this path before inserting, so repeated calls keep one row per path;
	 * the insert still runs if the delete throws. No field of the receiving instance is used.
	 */
	public void updateJson(String path, String json) {
		try {
			SugarRecord.deleteAll(TextAreaValues.class, "PATH = ?", path);
		} catch (Exception e) {
			e.printStackTrace();
		}

		TextAreaValues item = new TextAreaValues();
		item.path = path;
		item.jsonValue = json;
		item.save();
	}

	public static void deleteAll() {
		try {
			SugarRecord.deleteAll(TextAreaValues.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
