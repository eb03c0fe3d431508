/*
 * Supplies, as its whole view, one ImageView showing R.drawable.logo, built in code with the
 * inflater's context instead of from a layout; the container and saved state are not used.
 */
package md.app.virtualfarmmanager;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * The plain pane that shows the app's logo.
 */
public class VanityFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView logo = new ImageView(inflater.getContext());
        logo.setImageResource(R.drawable.logo);
        return logo;
    }
}
