package pro.renbevia.classes.crosswalk;

import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

/**
 * The app's resource client for the Crosswalk view; MainActivity overrides its callbacks.
 */
public class ResourceClient extends XWalkResourceClient {

    public ResourceClient(XWalkView view) {
        super(view);
    }
}
