/*
 * Units are rows linking a book and a discipline, filled by parse from a JSON object of arrays and
 * read through lookup methods. The list queries fetch rows ordered in SQL and then re-sort them in
 * memory with CustomComparatorUnidades. Because Collections.sort is stable, the SQL order decides
 * how elements the comparator treats as equal end up. List lookups return an empty list when
 * anything throws, including a null query result reaching the sort.
 */
package br.com.torvitix.livrodigital.database;

import br.com.torvitix.livrodigital.global.CustomComparatorUnidades;
import br.com.torvitix.livrodigital.global.Global;

import com.orm.SugarRecord;
import com.orm.dsl.Table;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Table(name = "Unidades")
public class Unidades extends SugarRecord {

	public int idd;
	public String nome;
	public String slug;
	public String code;
	public int id_livro;
	public int id_disciplina;

	public static void parse(JSONObject res) {
		// Clearing first means parse replaces all units. A failing record stops the rest of its
		// array, but rows already saved stay and other keys are still read.
		deleteAll();
		Iterator<String> iterator = res.keys();

		while (iterator.hasNext()) {
			String key = iterator.next();

			try {
				JSONArray array = res.getJSONArray(key);

				for (int i = 0; i < array.length(); i++) {
					JSONObject unidades = (JSONObject) array.get(i);

					Unidades unidade = new Unidades();
					unidade.idd = Integer.parseInt(Global.formatText(Global.getObject(unidades, "id")));
					unidade.nome = Global.formatText(Global.getObject(unidades, "nome"));
					unidade.slug = Global.formatText(Global.getObject(unidades, "slug"));
					unidade.code = Global.formatText(Global.getObject(unidades, "code"));
					unidade.id_livro = Integer.parseInt(Global.formatText(Global.getObject(unidades, "id_livro")));
					unidade.id_disciplina = Integer
							.parseInt(Global.formatText(Global.getObject(unidades, "id_disciplina")));

					unidade.save();

				}

			} catch (Exception e) {

				e.printStackTrace();
			}

		}

	}

	public static List<Unidades> getAllPath(int id_disciplina, int id_livro) {

		List<Unidades> list;

		try {

			list = Select.from(Unidades.class)
					.where(Condition.prop("IDLIVRO").eq(id_livro), Condition.prop("IDDISCIPLINA").eq(id_disciplina))
					.orderBy("NOME").list();

			// Any order from orderBy survives only among elements this comparator ranks as equal.
			Collections.sort(list, new CustomComparatorUnidades());

			return list;

		} catch (Exception e) {
			list = new ArrayList<Unidades>();
		}

		return list;
	}

	public static List<Unidades> getAllUnits(int id_livro) {

		List<Unidades> list;

		String orderBy = "NOME";

		// For these book ids units are pre-ordered by ID instead of NOME before the comparator
		// sort.
		if (id_livro == 15
				|| id_livro == 16
				|| id_livro == 17
				|| id_livro == 32
				|| id_livro == 33
				|| id_livro == 34
				|| id_livro == 49
				|| id_livro == 50
				|| id_livro == 51
				|| id_livro == 66
				|| id_livro == 67
				|| id_livro == 68
				|| id_livro == 69
				|| id_livro == 70
				)
		{
			orderBy = "ID";
		}

		try {

			list = Select.from(Unidades.class)
					.where(Condition.prop("IDLIVRO").eq(id_livro))
					.orderBy(orderBy).list();

			Collections.sort(list, new CustomComparatorUnidades());

			return list;

		} catch (Exception e) {
			list = new ArrayList<Unidades>();
		}

		return list;
	}

	/**
	 * Returns the first unit whose IDD matches, or null when none matches or the query throws.
	 */
	public static Unidades getUnidade(int id){
		try {
			List<Unidades> list = Select.from(Unidades.class).where(Condition.prop("IDD").eq(id)).list();

			if(list == null || list.size() == 0) {
				return null;
			}

			return list.get(0);

		}catch (Exception e){
			e.printStackTrace();
			return null;
		}
	}

	public static void deleteAll() {
		try {
			SugarRecord.deleteAll(Unidades.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
