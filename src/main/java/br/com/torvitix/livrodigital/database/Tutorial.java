/*
 * Keeps a single integer setting in a one-row table, which is created with value 0 on first read.
 */
package br.com.torvitix.livrodigital.database;

import com.orm.SugarRecord;
import com.orm.dsl.Column;
import com.orm.dsl.Table;
import com.orm.query.Select;

@Table(name = "Tutorial")
public class Tutorial extends SugarRecord {

	@Column(name = "tutorial")
	public int tutorial;

	/**
	 * Returns the first row, saving a new row with 0 when the table is empty; returns null only if
	 * the query or the save throws.
	 */
	public static Tutorial get() {

		try {
			Tutorial tutorial = Select.from(Tutorial.class).first();

			if (tutorial == null) {
				tutorial = new Tutorial();
				tutorial.tutorial = 0;
				tutorial.save();
			}

			return tutorial;
		} catch (Exception e) {
			return null;

		}

	}

	public static void parse() {
		try {

			Tutorial tutorial = get();

			if (tutorial == null) {
				tutorial = new Tutorial();
				tutorial.tutorial = 0;
				tutorial.save();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Falls back to a fresh row only when get() failed, then overwrites the stored value.
	 */
	public static void update(int tuto) {

		try {

			Tutorial tutorial = get();

			if (tutorial == null) {
				tutorial = new Tutorial();
			}

			tutorial.tutorial = tuto;
			tutorial.save();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void deleteAll() {
		try {
			SugarRecord.deleteAll(Tutorial.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
