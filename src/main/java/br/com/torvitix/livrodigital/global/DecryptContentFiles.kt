/*
 * Runs preDecryptFiles in the background with the path, code and content type, then passes its
 * result to postDecrypt in onPostExecute.
 */
package br.com.torvitix.livrodigital.global

import android.os.AsyncTask

class DecryptContentFiles : AsyncTask<String, Void, MutableList<String>>() {

    override fun doInBackground(vararg params: String): MutableList<String> {
        return Decrypt.preDecryptFiles(params[0], params[1], params[2])
    }

    override fun onPostExecute(result: MutableList<String>) {
        Decrypt.postDecrypt(result)
    }
}
