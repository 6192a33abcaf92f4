// Stand-in for the Flutter activity: onCreate attaches an engine through the delegate in field b.
package F;

import android.app.Activity;
import android.os.Bundle;

public class e_2 extends Activity {
    public ActivityDelegate b;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        b = new ActivityDelegate();
    }
}
