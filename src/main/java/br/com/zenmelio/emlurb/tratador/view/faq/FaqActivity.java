/*
 * Shows the FAQ list fetched from the service and opens FaqDetailActivity for a tapped entry. The
 * list is loaded once, on the main thread, during onCreate and passed to FaqListAdapter. A tap
 * copies the entry's title, text and download URL into three separate extras rather than passing
 * the FAQ object.
 */
package br.com.zenmelio.emlurb.tratador.view.faq;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import br.com.zenmelio.emlurb.tratador.R;
import br.com.zenmelio.emlurb.tratador.model.FAQ;
import br.com.zenmelio.emlurb.tratador.service.ServiceFactory;
import br.com.zenmelio.emlurb.tratador.util.LogWrapper;

import java.util.List;

public class FaqActivity extends AppCompatActivity {

    // UI references.
    private ListView faqListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.faq);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Called synchronously in onCreate; the result must be non-null because isEmpty is called
        // on it below.
        final List<FAQ> faqs = ServiceFactory.getEmlurbService(this).getFAQs();

        faqListView = findViewById(R.id.faq_list);
        FaqListAdapter faqListAdapter = new FaqListAdapter(faqs, this);
        faqListView.setAdapter(faqListAdapter);
        faqListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition returns the adapter's getItem, which is the FAQ at that index,
                // so the cast holds.
                FAQ selectedFaq = (FAQ) parent.getItemAtPosition(position);

                LogWrapper.d(FaqActivity.this.getClass().getCanonicalName(), "selectedFaq: "+selectedFaq);

                Intent intent = new Intent(FaqActivity.this, FaqDetailActivity.class);
                intent.putExtra(FaqDetailActivity.EXTRA_FAQ_TITLE, selectedFaq.getTitle());
                intent.putExtra(FaqDetailActivity.EXTRA_FAQ_DESCRIPTION, selectedFaq.getText());
                intent.putExtra(FaqDetailActivity.EXTRA_FAQ_URL_DOWNLOAD, selectedFaq.getUrlDownload());
                startActivity(intent);
            }
        });

        View emptyListView = findViewById(R.id.no_faq_found_view);
        // Empty list: hide the list and show the placeholder. Otherwise the visibility set in the
        // layout stays as it is.
        if (faqs.isEmpty()){
            faqListView.setVisibility(View.GONE);
            emptyListView.setVisibility(View.VISIBLE);
        }


    }

}
