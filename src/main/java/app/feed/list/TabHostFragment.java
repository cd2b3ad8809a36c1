package app.feed.list;

import androidx.fragment.app.Fragment;

/** A parent that shows lists in tabs; the lists only check for it. */
public class TabHostFragment extends Fragment {
}
