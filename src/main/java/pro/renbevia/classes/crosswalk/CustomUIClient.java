package pro.renbevia.classes.crosswalk;

import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

/**
 * The app's UI client for the Crosswalk view; MainActivity overrides its file chooser.
 */
public class CustomUIClient extends XWalkUIClient {

    public CustomUIClient(XWalkView view) {
        super(view);
    }
}
