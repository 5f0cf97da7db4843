package io.zalvolix.smartplan;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import io.zalvolix.smartplan.Navigation.NavigationClient;

import java.lang.ref.WeakReference;

/**
 * A page pushed on top of the current one: the "targetUrl" extra in a refreshable browser under a
 * toolbar with a back arrow.
 */
public class PushActivity extends AppCompatActivity {

    public Toolbar toolbar;
    public RefreshableBrowserFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container_overlay);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        fragment = createFragment(getIntent().getStringExtra(NavigationClient.EXTRA_URL));
        fragment.setSupportActionBar(getSupportActionBar());
        getSupportFragmentManager().beginTransaction().add(R.id.placeholder, fragment).commit();

        // Badger refreshes the pushed page through this reference when a message arrives.
        AppDelegate.appDelegate.pushActivity = new WeakReference<>(this);
    }

    protected RefreshableBrowserFragment createFragment(String url) {
        return RefreshableBrowserFragment.newInstance(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Web404Handler.deliverResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Web404Handler.deliverPermission(requestCode, grantResults);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_from_left_25p, R.anim.slide_out_to_right);
    }
}
