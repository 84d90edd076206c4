/*
 * Shows a PDF whose address arrives in the launching intent's "url" extra. onCreate finds the
 * viewer and the loading overlay, then starts RetrievePdfStream, which opens the address on a
 * background thread and hands the stream to onPostExecute on the UI thread. There the stream is
 * loaded into the PDFView and the overlay is hidden after the first render, or hidden at once with
 * a toast when no stream was obtained.
 */
package br.com.torvitix.livrodigital.telas;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.torvitix.livrodigital.R;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HTMLPDFActivity extends AppCompatActivity {

    private PDFView pdf;
    /**
     * Overlay shown while the document is fetched and rendered; both outcomes of the task hide it.
     */
    private FrameLayout loading;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_htmlpdf);

        Intent intent = getIntent();

        ImageButton bMenu = findViewById(R.id.bMenu);
        // The menu button is hidden and made unclickable, so it has no use on this screen.
        bMenu.setVisibility(View.INVISIBLE);
        bMenu.setClickable(false);

        // Without extras the task still runs with this value, and the failure shows up later as a
        // null stream.
        String urlOpen = "";
        if (intent.getExtras() != null) {
            urlOpen = intent.getExtras().getString("url");
        }

        this.pdf = findViewById(R.id.ViewPdf);
        this.loading = findViewById(R.id.frameLoading);

        // Also run when the activity is recreated, after a rotation, since the new views hold no
        // document.
        try {
            new RetrievePdfStream().execute(urlOpen);
        } catch (Exception e) {
            Toast.makeText(HTMLPDFActivity.this, "Falha ao carregar conteúdo", Toast.LENGTH_SHORT).show();
        }

        }

    /**
     * Inner class, so it reaches the activity's pdf and loading fields, which onCreate sets before
     * execute is called.
     */
    class RetrievePdfStream extends AsyncTask<String, Void, InputStream> {
        @Override
        protected InputStream doInBackground(String... strings) {
            InputStream inputStream = null;
            try {
                URL url = new URL(strings[0]);

                // Remote URLs must answer HTTP 200; local files are opened directly
                if (!strings[0].contains("file://")) {
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    // Any other status code leaves the stream null.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        inputStream = new BufferedInputStream(urlConnection.getInputStream());
                    }
                } else {
                    URLConnection urlConnection = url.openConnection();
                    if (urlConnection != null) {
                        inputStream = new BufferedInputStream(urlConnection.getInputStream());
                    }
                }

            } catch (IOException e) {
            }
            // Null is the only failure signal onPostExecute receives.
            return inputStream;
        }

        @Override
        protected void onPostExecute(InputStream inputStream) {
            // Runs on the UI thread, so the views can be touched here. A document that could not
            // be read is reported, and the loading overlay is hidden.
            if (inputStream == null) {
                Toast.makeText(HTMLPDFActivity.this, "Falha ao carregar conteúdo", Toast.LENGTH_SHORT).show();
                HTMLPDFActivity.this.loading.setVisibility(View.GONE);
                return;
            }
            // The overlay stays visible until the viewer reports its first render.
            HTMLPDFActivity.this.pdf.fromStream(inputStream).onRender(new OnRenderListener() {
                @Override
                public void onInitiallyRendered(final int pages) {
                    HTMLPDFActivity.this.loading.setVisibility(View.GONE);
                }
            }).load();
        }
    }


}
