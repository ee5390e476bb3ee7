/* Stand-in for the callback AIDL type of the vendor printer service (woyou.aidlservice.jiuiv5): not
   served by any registry. The app always passes null; only the type is needed. */
package woyou.aidlservice.jiuiv5;

import android.os.IInterface;

public interface ICallback extends IInterface {
}
