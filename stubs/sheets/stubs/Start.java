// The host's part of the start command: Robolectric stands in for the Android device. It starts the
// Sheets/Drive stand-in on the seed named by sheets.seed, names the signed-in account
// (google.account) and the agent (agent.id, stored as the first-run dialog would), launches
// MainActivity, waits for its loading, prints the rows the list shows and saves the screen to
// target/screen.png. It clicks nothing. Surefire runs it only when asked: -Dtest=Start.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bribemex.status.MainActivity;
import com.bribemex.status.R;
import com.bribemex.status.RowAdapter;
import com.bribemex.status.Row;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1700dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        SheetsStub stub = SheetsStub.start(System.getProperty("sheets.seed", "stubs/seed.json"));
        System.setProperty("sheets.base", stub.base());
        if (System.getProperty("google.account") == null) System.setProperty("google.account", "agent@example.com");
        RuntimeEnvironment.getApplication().getSharedPreferences("bribemex_prefs", 0).edit()
                .putString("agent_id", System.getProperty("agent.id", "A101")).commit();

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = a.findViewById(R.id.tvStatus);
        for (int i = 0; i < 400 && status.getText().toString().startsWith("লোড হচ্ছে"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());

        System.out.println(status.getText());
        RecyclerView rv = a.findViewById(R.id.rvRows);
        RowAdapter adapter = (RowAdapter) rv.getAdapter();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View item = rv.getChildAt(i);
            String number = ((TextView) item.findViewById(R.id.tvNumber)).getText().toString();
            String rowStatus = "";
            for (Row r : adapter.getAll()) if (RowAdapter.dialNumber(r.number).equals(number)) rowStatus = r.status;
            System.out.println(number + " | " + ((TextView) item.findViewById(R.id.tvRow)).getText() + " | " + rowStatus);
        }
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
        stub.stop();
    }
}
