/*
 * Handles the answer to a login request. A LoginResponse with status 1 replaces the shared user
 * and fills the screen. Any LoginResponse then rebuilds Global.userEnsino and
 * Global.userEnsinoCapas from the user's series codes and fetches the server config. The config
 * result decides whether to show an update alert and whether to rebuild the index or download the
 * general file. Any other response fills the books and screen from the current user.
 */
package br.com.torvitix.livrodigital.telas.fragments

import br.com.torvitix.livrodigital.BuildConfig
import br.com.torvitix.livrodigital.api.Rest
import br.com.torvitix.livrodigital.api.model.ChecksumResponse
import br.com.torvitix.livrodigital.api.model.LoginResponse
import br.com.torvitix.livrodigital.database.Usuario
import br.com.torvitix.livrodigital.global.Global
import br.com.torvitix.livrodigital.global.MyApplication

import kotlin.jvm.internal.Ref

/**
 * user is a shared Ref, so the parsed user assigned below is seen by every holder of the same Ref.
 * It must be non-null whenever the callback runs.
 */
internal class LoginCallback(private val user: Ref.ObjectRef<Usuario>, private val booksFragment: BooksFragment): Function1<Any?,Unit> {
    override fun invoke(response: Any?) {


        if(response is LoginResponse){
            val loginStatus = response.loginStatus
            val loginInfo = response.loginInfo

            // Any other status keeps the existing user and still rebuilds the course lists from
            // its series.
            if (loginStatus == 1) {
                user.element = Usuario.parse(loginInfo, user.element.login, user.element.senha)

                booksFragment.fillScreen(user.element!!)
            }

            val series = user.element!!.series
            // Trailing empty pieces are dropped and the codes are sorted as strings. "f1-3,em-1"
            // becomes ["em-1", "f1-3"].
            val curso = series.split(",".toRegex()).dropLastWhile { it.isEmpty()}.toTypedArray()
            curso.sort()
            Global.userEnsino = arrayOfNulls(curso.size)
            Global.userEnsinoCapas = arrayOfNulls(curso.size)
            val sb = StringBuilder()


            // Example: "f1-3" splits to ["f1", "3"], giving userEnsino "Fundamental_1\3_ano",
            // userEnsinoCapas "Fundamental_1_3_ano", and "3_ano," appended to sb.
            for (i in curso.indices) {
                var type = ""
                var ens = ""
                val aux = curso[i].split("-".toRegex()).dropLastWhile({ it.isEmpty() }).toTypedArray()

                // The first branch whose substring matches wins. The i, f1, f2 and em codes need a
                // part after "-". se and sm use a fixed ens, mg leaves ens empty, and an unmatched
                // code leaves both type and ens empty.
                when {
                    aux[0].contains("i") -> {
                        type = "Educacao_Infantil"
                        ens = aux[1] + "_anos"
                    }
                    aux[0].contains("f1") -> {
                        type = "Fundamental_1"
                        ens = aux[1] + "_ano"
                    }
                    aux[0].contains("f2") -> {
                        type = "Fundamental_2"
                        ens = aux[1] + "_ano"
                    }
                    aux[0].contains("em") -> {
                        type = "Ensino_Medio"
                        ens = aux[1] + "_serie"
                    }
                    aux[0].contains("se") -> {
                        type = "Aprova+"
                        ens = "3_serie"
                    }
                    aux[0].contains("sm") -> {
                        type = "Semiextensivo"
                        ens = "4_serie"
                    }
                    aux[0].contains("mg") -> {
                        type = "Extensivo_Mega"
                    }
                }

                // Each entry adds a trailing comma, so two codes give "1_serie,3_ano,". This list
                // is passed to callIndex.
                sb.append(ens).append(",")

                Global.userEnsino!![i] = "$type\\$ens"
                Global.userEnsinoCapas!![i] = type + "_" + ens
            }

            try {
                // The result arrives as Any?. Anything other than a ChecksumResponse falls back to
                // rebuilding the index.
                Rest.getConfig { checksum: Any? ->
                    if (checksum is ChecksumResponse) {
                        Global.saveKey(MyApplication.getActivity(), "writeKey", checksum.survey.key)
                        Global.saveShow(MyApplication.getActivity(), "showSurvey", checksum.survey.show)
                        // The server URL is set on the user before the save below, so the stored
                        // user carries it.
                        if (user.element != null) {
                            user.element?.baseUrl = checksum.url
                        }

                        if (user.element != null) {
                            user.element?.save()
                        }

                        // Any server version other than the app's own version name triggers the
                        // mandatory-update alert.
                        if (checksum.info.version != BuildConfig.VERSION_NAME) {
                            // isMandatory is set before the alert is shown, so the fragment
                            // already holds the flag when it builds the alert.
                            booksFragment.isMandatory = checksum.info.mandatory
                            booksFragment.showMandatoryAlert(checksum.info.mandatory)
                        }

                        // A changed timestamp is stored and triggers a full index rebuild with the
                        // ens list. An unchanged one turns off the progress indicator and only
                        // downloads geral.txt into
                        // LOCATION/LD/data/<ldYear>/<ldEnvironment>/android/.
                        if (checksum.timestamp != Global.getTimestamp(MyApplication.getActivity())) {
                            Global.saveTimestamp(MyApplication.getActivity(), "timestamp", checksum.timestamp)
                            booksFragment.callIndex(sb.toString())
                        } else {
                            booksFragment.hasProgress = false
                            booksFragment.callDownloadService("https://static.reader-app.example/" + Global.ldEnvironment + "/android/geral.txt", Global.LOCATION + "/LD/data/" + Global.ldYear + "/" + Global.ldEnvironment + "/android/", "geral.txt")
                        }
                    } else {
                        booksFragment.callIndex(sb.toString())
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            // A response that is not a LoginResponse uses the locally filled books and the user
            // already in the Ref.
            booksFragment.fillBooks()
            booksFragment.fillScreen(user.element!!)
        }
    }

}
