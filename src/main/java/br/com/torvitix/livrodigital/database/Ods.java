/*
 * Ods rows are stored objects, each tied to a chapter by id_capitulo, kept in a local SugarRecord
 * table. parse replaces the whole table from a JSON object whose values are arrays of records, and
 * the static queries read it back, joining chapters and units to filter by book, discipline or
 * unit. Every list query returns null both when nothing matches and when the query throws, so
 * callers must null-check instead of expecting an empty list.
 */
package br.com.torvitix.livrodigital.database;

import br.com.torvitix.livrodigital.global.Global;

import com.orm.SugarRecord;
import com.orm.dsl.Table;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Table(name = "Ods")
public class Ods extends SugarRecord {

	/**
	 * Server-side id of the object; lookups use this, not the SugarRecord row id.
	 */
	public int idd;
	public String nome;
	public String capa;
	public String slug;
	public String packageOd;
	public String versionOd;
	public int id_capitulo;

	public static List<Ods> getAll() {
		try {
			List<Ods> list = Select.from(Ods.class).list();

			if (list == null || list.size() == 0) {
				return null;
			}

			return list;

		} catch (Exception e) {
			return null;
		}

	}

	public static List<Ods> getAllByLivro(int id) {

		try {

			// The WHERE on UNIDADES drops rows whose chapter or unit has no match, so these left
			// joins act like inner joins.
			String query = "SELECT ODS.* FROM ODS LEFT JOIN CAPITULOS ON ODS.IDCAPITULO = CAPITULOS.IDD "
					+ "LEFT JOIN UNIDADES ON CAPITULOS.IDUNIDADE = UNIDADES.IDD "
					+ "WHERE UNIDADES.IDLIVRO = ? ORDER BY ODS.IDCAPITULO ASC";

			List<Ods> list = Ods.findWithQuery(Ods.class, query, String.valueOf(id));

			if (list == null || list.size() == 0) {
				return null;
			}

			return list;

		} catch (Exception e) {
			return null;
		}

	}

	public static List<Ods> getAllByPath(int id_disciplina, int id_livro) {

		try {

			String query = "SELECT ODS.* FROM ODS  LEFT JOIN CAPITULOS ON ODS.IDCAPITULO = CAPITULOS.IDD "
					+ "LEFT JOIN UNIDADES ON CAPITULOS.IDUNIDADE = UNIDADES.IDD "
					+ "WHERE UNIDADES.IDLIVRO = ? AND UNIDADES.IDDISCIPLINA = ? "
					+ "ORDER BY ODS.IDCAPITULO ASC, ODS.NOME ASC";

			// Arguments bind in placeholder order, book first and discipline second, which is the
			// reverse of the method's parameter order.
			List<Ods> list = Ods.findWithQuery(Ods.class, query, String.valueOf(id_livro),
					String.valueOf(id_disciplina));

			if (list == null || list.size() == 0) {
				return null;
			}

			return list;

		} catch (Exception e) {
			return null;
		}

	}


	public static List<Ods> getAllByUnidade(int id_unidade) {

		try {

			String query = "SELECT ODS.* FROM ODS  LEFT JOIN CAPITULOS ON ODS.IDCAPITULO = CAPITULOS.IDD "
					+ "LEFT JOIN UNIDADES ON CAPITULOS.IDUNIDADE = UNIDADES.IDD "
					+ "WHERE UNIDADES.IDD = ? "
					+ "ORDER BY ODS.IDCAPITULO ASC, ODS.NOME ASC";

			List<Ods> list = Ods.findWithQuery(Ods.class, query, String.valueOf(id_unidade));

			if (list == null || list.size() == 0) {
				return null;
			}

			return list;

		} catch (Exception e) {
			return null;
		}

	}


	/**
	 * Returns the chapter id of the first object whose idd matches, or 0 when none matches or the
	 * query throws.
	 */
	public static int getOd(int id){
		try {
			List<Ods> list = Select.from(Ods.class).where(Condition.prop("idd").eq(id)).list();
			if (list == null || list.size() == 0) {
				return 0;
			}

			Ods od = list.get(0);

			return od.id_capitulo;

		} catch (Exception e) {
			return 0;
		}
	}

	public static void parse(JSONObject object) {

		// Clearing first means each call fully replaces the stored objects rather than merging
		// with them.
		deleteAll();
		Iterator<String> keys = object.keys();

		while (keys.hasNext()) {
			String key = keys.next();

			try {
				// Each key's value must be an array; if it isn't, or a record fails (for example a
				// non-numeric id_od), the rest of that array is skipped, rows already saved stay,
				// and the next key is still processed.
				JSONArray objects = object.getJSONArray(key);

				for (int i = 0; i < objects.length(); i++) {
					JSONObject o = (JSONObject) objects.get(i);
					Ods od = new Ods();
					od.idd = Integer.parseInt(Global.formatText(Global.getObject(o, "id_od")));
					od.nome = Global.formatText(Global.getObject(o, "nome_od"));
					// Line breaks are stripped from the cover value.
					od.capa = Global.formatText(Global.getObject(o, "capa_od")).replaceAll("(\r\n|\n)",
							"");
					od.slug = Global.formatText(Global.getObject(o, "slug_od"));
					od.packageOd = Global.formatText(Global.getObject(o, "package_od"));
					od.versionOd = Global.formatText(Global.getObject(o, "version_od"));
					od.id_capitulo = Integer.parseInt(Global.formatText(Global.getObject(o, "id_capitulo")));

					od.save();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	public static void deleteAll() {
		try {
			SugarRecord.deleteAll(Ods.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
