/*
 * Adapts a list of FAQs to a ListView, with one row per FAQ showing only its title.
 */
package br.com.zenmelio.emlurb.tratador.view.faq;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.zenmelio.emlurb.tratador.R;
import br.com.zenmelio.emlurb.tratador.model.FAQ;

import java.util.List;

public class FaqListAdapter extends BaseAdapter {

    private final List<FAQ> faqs;
    private final Activity activity;

    /**
     * Keeps the list reference it is given; the activity is used only to get a layout inflater.
     */
    public FaqListAdapter(List<FAQ> faqs, Activity activity) {
        this.faqs = faqs;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return faqs.size();
    }

    @Override
    public Object getItem(int i) {
        // FaqActivity casts this return value to FAQ when an item is tapped.
        return faqs.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The item id is just the position.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // A new row is inflated on every call and the recycled view argument is ignored; attach is
        // false so the ListView adds the row itself.
        View faqTitleView = inflater.inflate(R.layout.faq_item, viewGroup, false);

        TextView faqTitle = faqTitleView.findViewById(R.id.faq_title);
        faqTitle.setText(faqs.get(i).getTitle());

        return faqTitleView;
    }

}
