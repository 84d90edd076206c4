/*
 * One stored user row holds login data: parse writes it from a LoginInfo response and get reads
 * the first row back. parse turns each access-year code into a readable label through
 * adjustAnoAcesso. getOnline and setConteudo read or update flags on that same row.
 */
package br.com.torvitix.livrodigital.database;

import br.com.torvitix.livrodigital.api.model.AccessYear;
import br.com.torvitix.livrodigital.api.model.LoginInfo;
import br.com.torvitix.livrodigital.global.Global;

import com.orm.SugarRecord;
import com.orm.dsl.Table;
import com.orm.query.Select;

import java.util.List;

@Table(name = "Usuarios")
public class Usuario extends SugarRecord {

	public String idd;
	public String nome;
	public String escola;
	public String tipo;
	public String expira;
	public String series;
	public String version;
	public int conteudo;
	public String login;
	public String senha;
	public String baseUrl;
	public String anoAcesso;
	public int isOnline;

	public static Usuario get() {
		Usuario usuario = null;

		try {
			usuario = Select.from(Usuario.class).first();
		} catch (Exception e) {
			return null;
		}

		return usuario;

	}

	public static Usuario parse(LoginInfo info, String login, String senha) {

		Usuario usuarioC = get();

		// The stored user is updated in place, so get() returns this login's data and keeps isOnline and baseUrl.
		Usuario usuario = usuarioC != null ? usuarioC : new Usuario();
		usuario.login = login;
		usuario.senha = senha;

		usuario.idd = Global.formatText(info.getLoginId());
		usuario.nome = Global.formatText(info.getLoginName());
		usuario.escola = Global.formatText(info.getLoginSchool());
		usuario.tipo = Global.formatText(info.getProfile());
		// Every login resets version to "1" and conteudo to 0; setConteudo later sets conteudo to
		// 1.
		usuario.version = "1";
		usuario.conteudo = 0;

		AccessYear years = info.getAccessYear();
		StringBuilder aCursado = new StringBuilder();
		StringBuilder series = new StringBuilder();

		List<String> aYears = years.getAccessYear();

		// Codes containing "mg" are left out of both fields. For ["f1-6", "em-1"], series becomes
		// "f1-6," then "em-1," with a trailing comma, and anoAcesso becomes "6º ano, 1ª série".
		for (int i = 0; i < aYears.size(); i++) {
			if(!aYears.get(i).contains("mg")) {
				series.append(aYears.get(i));
				series.append(",");
				if (aCursado.length() > 0) {
					aCursado.append(", ");
				}
				aCursado.append(adjustAnoAcesso(aYears.get(i)));
			}
		}

		usuario.series = series.toString();
		usuario.anoAcesso = aCursado.toString();

		usuario.expira = Global.formatText(info.getExpiration());

		usuario.save();

		return usuario;
	}

	public static void deleteAll() {
		try {
			SugarRecord.deleteAll(Usuario.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String adjustAnoAcesso(String ano) {

		String anoA = "";

		// Checks run in the order mg, se, sm, then the numbered case, so the first matching
		// substring picks the label. The numbered cases take the text after the first "-" and
		// throw if there is none, e.g. "em-2" gives "2ª série" and "x-3" gives "3 anos".
		if (ano.contains("f1") || ano.contains("f2") || ano.contains("em") || ano.contains("mg") || ano.contains("se") || ano.contains("sm")) {

			if(ano.contains("mg")) {
				anoA = "Extensivo Mega";
			}
			else if (ano.contains("se")) {
				anoA = "Aprova+";
			}
			else if (ano.contains("sm")) {
				anoA = "Semiextensivo";
			}else {

				String term = ano.split("-")[1];

				if (ano.contains("em")) {
					anoA = term + "ª série";
				} else {
					anoA = term + "º ano";
				}

			}
		} else {

			// In this branch any code containing "1" yields "1 ano" without splitting.
			if (ano.contains("1")) {
				anoA = "1 ano";
			} else {
				String term = ano.split("-")[1];
				anoA = term + " anos";
			}
		}
		return anoA;
	}

	/**
	 * Only isOnline == 2 counts as offline; a missing user also gives false, and every other
	 * value, including the default 0, gives true.
	 */
	public static Boolean getOnline(){
		Usuario usuario = get();

		if(usuario == null)
			return false;

		if(usuario.isOnline == 2)
			return false;

		return true;
	}

	public static void setConteudo(){

		Usuario usuario = get();

		if (usuario != null)
		{
			usuario.conteudo = 1;
			usuario.save();
		}
	}

}
