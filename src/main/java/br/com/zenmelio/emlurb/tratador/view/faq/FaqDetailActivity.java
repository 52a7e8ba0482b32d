/*
 * Shows one FAQ's title and text and can download its attached file. onCreate rebuilds a FAQ from
 * the three extras set by FaqActivity, fills the two text views, and wires a download button and a
 * back button. The download is handed to the system DownloadManager, which runs it outside this
 * activity and posts a notification when it completes.
 */
package br.com.zenmelio.emlurb.tratador.view.faq;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import br.com.zenmelio.emlurb.tratador.R;
import br.com.zenmelio.emlurb.tratador.model.FAQ;

public class FaqDetailActivity extends AppCompatActivity {

    public static final String EXTRA_FAQ_TITLE = "extra_faq_title";
    public static final String EXTRA_FAQ_DESCRIPTION = "extra_faq_description";
    public static final String EXTRA_FAQ_URL_DOWNLOAD = "extra_faq_url_download";

    /**
     * Rebuilt from the extras in onCreate; the download listener reads the URL and the title from
     * it.
     */
    private FAQ faq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq_detail);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.faq);
        actionBar.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        String title = intent.getStringExtra(EXTRA_FAQ_TITLE);
        String text = intent.getStringExtra(EXTRA_FAQ_DESCRIPTION);
        String urlDownload = intent.getStringExtra(EXTRA_FAQ_URL_DOWNLOAD);

        faq = new FAQ();
        faq.setTitle(title);
        faq.setText(text);
        faq.setUrlDownload(urlDownload);

        TextView detailViewTitle = findViewById(R.id.faq_title);
        TextView detailViewDescription = findViewById(R.id.faq_description);

        Button faqDownloadButton = findViewById(R.id.faq_download_url_button);
        faqDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each download is labelled as a PDF whatever the URL serves, and the system
                // notification shows the FAQ title.
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(faq.getUrlDownload()));
                request.setTitle(faq.getTitle());
                request.setMimeType("application/pdf");
                request.allowScanningByMediaScanner();

                // The notification stays visible while downloading and after completion, so the
                // user can open the finished file from it.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                DownloadManager dm = (DownloadManager) FaqDetailActivity.this.getSystemService(Context.DOWNLOAD_SERVICE);
                // enqueue returns at once with a download id, which is not kept, so this screen
                // does not track progress.
                dm.enqueue(request);
            }
        });

        detailViewTitle.setText(title);
        detailViewDescription.setText(text);


        Button goBackButton = findViewById(R.id.faq_detail_go_back);
        goBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back only finishes; no result is set for the list screen.
                if (!isFinishing()){
                    finish();
                }
            }
        });

    }
}
