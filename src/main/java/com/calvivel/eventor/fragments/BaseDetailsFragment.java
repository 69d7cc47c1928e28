/*
 * Base class for detail panes. It wires an optional close button to the host's closeDetails,
 * pushes the subclass title to a UniversalActivity host on start, and reports whether the document
 * behind an entity is gone. Subclasses supply getDetailTitle and getShareTitle.
 */
package com.calvivel.eventor.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;

import com.couchbase.lite.Document;
import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.R;
import com.calvivel.eventor.activities.ListWithDetailsActivity;
import com.calvivel.eventor.activities.UniversalActivity;
import com.calvivel.eventor.model.CouchbaseEntity;
import com.calvivel.eventor.utils.LogUtil;

public abstract class BaseDetailsFragment extends Fragment {
    protected abstract String getDetailTitle();

    public abstract String getShareTitle();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Button closeDetailsButton = (Button) view.findViewById(R.id.closeDetailsButton);

        // Layouts without a close button are allowed; the missing button is only logged.
        if (closeDetailsButton != null) {
            closeDetailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The host type is checked at click time, not at attach time. A host that is
                    // not a ListWithDetailsActivity throws from inside the click handler.
                    if (getActivity() instanceof ListWithDetailsActivity) {
                        ((ListWithDetailsActivity) getActivity()).closeDetails();
                    } else {
                        throw new IllegalArgumentException("If you extends BaseDetailsFragment your activity should implement ListWithDetailsActivity");
                    }
                }
            });
        } else {
            LogUtil.logDebug("BaseDetailsFragment", "didn't find closeDetailsButton view");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Activity activity = getActivity();

        // Hosts other than UniversalActivity receive no detail title.
        if (activity instanceof UniversalActivity) {
            ((UniversalActivity) getActivity()).setDetailTitle(getDetailTitle());
        }
    }

    public boolean isItemDeleted(CouchbaseEntity item) {
        Document doc = ApplicationHelper.getDatabaseHelper().getDatabase().getDocument(item.getId());
        // Treats a null document and a document flagged as deleted alike, so both count as
        // deleted.
        return (doc == null || doc.isDeleted());
    }
}
