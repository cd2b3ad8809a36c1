package app.feed.list;

import androidx.fragment.app.Fragment;

/** A parent that shows search results; the lists only check for it. */
public class SearchHostFragment extends Fragment {
}
