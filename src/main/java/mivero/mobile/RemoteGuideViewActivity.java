/*
 * Opened after a box is picked in the scan list (extra "ip"), with MobileControl already
 * connected to it; its two buttons open the simple or the full remote for that box.
 */
package mivero.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mivero.stbmobiletool.R;

public class RemoteGuideViewActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remote_guide);
        setTitle(getIntent().getStringExtra("ip"));
    }

    public void OpenSimpleRemote(View v)
    {
        startActivity(new Intent(RemoteGuideViewActivity.this, SimpleRemoteActivity.class));
    }

    public void OpenFullRemote(View v)
    {
        startActivity(new Intent(RemoteGuideViewActivity.this, FullRemoteActivity.class));
    }
}
