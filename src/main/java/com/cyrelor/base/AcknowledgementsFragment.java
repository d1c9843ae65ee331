/*
 * Shows third-party credits in a dialog, read from the Acknowledgements.json asset. On each view
 * creation it sets a bold title, parses the asset into a Jackson tree, and adds one item view to
 * the list for each entry that has both a title and a license field. If parsing fails or no
 * activity is attached, the tree stays null and the list is left empty.
 */
package com.cyrelor.base;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cyrelor.base.core.util.FontManager;
import com.cyrelor.base.views.AcknowledgementItemView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

/** "Acknowledgements" modal. Shows credits for 3rd-party assets. */
public class AcknowledgementsFragment extends DialogFragment {

    /**
     * The about dialog's link logs the acknowledgements event when it opens this dialog.
     */
    public AcknowledgementsFragment() {
    }

    /** Standard inflation. */
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_acknowledgements,
                                               container);
        final Context context = inflater.getContext();
        getDialog().setTitle(FontManager.styleBold(context
                .getText(R.string.acknowledgements)));
        // Must run before populateList, which reads the acknowledgements field this call sets.
        loadAcknowledgements();
        populateList(rootView);
        return rootView;
    }



    /**
     * Parsed asset tree; null when no activity was attached or reading failed, and then nothing is
     * added to the list.
     */
    private JsonNode acknowledgements;

    /** Loads acknowledgements data from the assets. */
    private void loadAcknowledgements() {
        // Reset first, so a failed reload leaves no data from an earlier load.
        acknowledgements = null;
        try {
            final Activity activity = getActivity();
            if (activity != null) {
                final InputStream jsonFile = activity.getAssets()
                        .open("Acknowledgements.json");
                final ObjectMapper objectMapper = new ObjectMapper();
                // readTree parses the whole stream; populateList then walks the top-level node's
                // children.
                acknowledgements = objectMapper.readTree(jsonFile);
            }
        } catch (final IOException ex) {
            // Jackson's parse exceptions extend IOException, so a missing asset and malformed JSON
            // both end here and are only logged.
            Log.e("AcknowledgementsFragment", "IOException = " + ex);
        }
    }

    /** Populates the item list from internal acknowledgements state. */
    private void populateList(final View view) {
        final LinearLayout linearLayout = (LinearLayout)
                view.findViewById(android.R.id.list);
        if (acknowledgements != null) {
            // Iterating a JsonNode visits array elements, or the values of an object;
            // [{"title":"A","license":"MIT"}] yields one entry.
            for (final JsonNode ack : acknowledgements) {
                final Iterator<Map.Entry<String, JsonNode>> it = ack.fields();
                String title = null;
                String license = null;
                while (it.hasNext()) {
                    final Map.Entry<String, JsonNode> entry = it.next();
                    // Keys other than title and license are ignored.
                    switch (entry.getKey()) {
                        case "title":
                            title = entry.getValue().asText();
                            break;
                        case "license":
                            license = entry.getValue().asText();
                            break;
                    }
                }
                // Entries missing either field are skipped without any message.
                if (title != null && license != null) {
                    // attachToRoot is false, so inflate returns the item itself, which is added
                    // explicitly below; the cast requires the layout's root to be an
                    // AcknowledgementItemView.
                    final AcknowledgementItemView item = (AcknowledgementItemView)
                            LayoutInflater.from(getActivity())
                                    .inflate(R.layout.view_acknowledgement_item,
                                             linearLayout,
                                             false);
                    if (item != null) {
                        item.setTitleAndLicense(title, license);
                        linearLayout.addView(item);
                    }
                }
            }
        }
    }
}
