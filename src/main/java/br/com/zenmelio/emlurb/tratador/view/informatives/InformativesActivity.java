/*
 * Shows the informatives list. onCreate fetches every entry from the service in one call and hands
 * the list to an ArrayAdapter whose getView builds each row from one Informative. The row heading
 * joins number and title, and the detail line joins a locale-formatted date with the action, both
 * through string resources. An empty list swaps the list view for its empty-state view.
 */
package br.com.zenmelio.emlurb.tratador.view.informatives;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import br.com.zenmelio.emlurb.tratador.R;
import br.com.zenmelio.emlurb.tratador.model.Informative;
import br.com.zenmelio.emlurb.tratador.service.ServiceFactory;

import java.util.List;

public class InformativesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_informatives);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.informatives);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The list is used as returned and must be non-null, since both the adapter and the
        // isEmpty check below read it.
        final List<Informative> informatives = ServiceFactory.getEmlurbService(this).getInformatives();

        ListView informativesListView = findViewById(R.id.informatives_list);
        informativesListView.setAdapter(new ArrayAdapter<Informative>(this, R.layout.informative_item, informatives) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                Informative informative = getItem(position);
                // Each call inflates its own row from informative_item, with attachToRoot false so
                // that the ListView attaches the row itself.
                View itemView = getLayoutInflater().inflate(R.layout.informative_item, parent, false);

                TextView title = itemView.findViewById(R.id.informative_title);
                title.setText(getString(R.string.informative_title, informative.getNumber(), informative.getTitle()));
                TextView detail = itemView.findViewById(R.id.informative_detail);
                // The format follows the device's date settings, so the same date may read
                // day-first or month-first.
                String date = DateFormat.getDateFormat(InformativesActivity.this).format(informative.getDate());
                detail.setText(getString(R.string.informative_detail, date, informative.getAction()));

                return itemView;
            }
        });

        // With no informatives, the list is hidden and the empty-state view is shown in its place.
        if (informatives.isEmpty()) {
            informativesListView.setVisibility(View.GONE);
            findViewById(R.id.no_informative_found_view).setVisibility(View.VISIBLE);
        }
    }
}
