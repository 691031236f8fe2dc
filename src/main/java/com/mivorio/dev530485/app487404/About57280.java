/*
 * Builds an about screen from string resources. In onCreate, each text view and each link button
 * is filled and made visible only when its view is in the layout and its resource string is
 * non-empty. Link buttons route clicks to openUrl, which either passes the URL to IntentLauncher's
 * in-app handling or starts an external activity, and shows a toast when either path fails. Most
 * other members defer to MivorioActivity or supply its hooks: the layout, toolbar, parent
 * navigation and analytics values. An ad banner is loaded both at creation and when a delayed ad
 * load is signalled.
 */
package com.mivorio.dev530485.app487404;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class About57280 extends MivorioActivity {
  /**
   * Stays -1 until onCreate reads the theme from AppInfo; a value that is already set is kept.
   */
  int themeId = -1;
  /**
   * Static, so every instance of this activity shares one checker.
   */
  private static MivorioActivity.ParentReachabilityChecker reachabilityChecker = new MivorioActivity.ParentReachabilityChecker();
  private int cachedId = -1;

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActivitySetup.apply(this);
    if (this.themeId == -1) {
      this.themeId = AppInfo.getThemeId(this);
    }
    setToolbarTitle(R.string.About57280_activity_title);
    TextView nameView = this.findViewById(R.id.name);
    if (nameView != null) {
      String name = this.getString(R.string.About57280_name);
      // An empty string means there is no name to show, so the view keeps the visibility the
      // layout gives it.
      if (!name.equals("")) {
        nameView.setText(name);
        // This reveals the view only once it has text.
        nameView.setVisibility(View.VISIBLE);
      }
    }
    TextView titleView = this.findViewById(R.id.title);
    if (titleView != null) {
      String title = this.getString(R.string.About57280_title);
      if (!title.equals("")) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
      }
    }
    TextView descriptionView = this.findViewById(R.id.description);
    if (descriptionView != null) {
      String description = this.getString(R.string.About57280_description);
      if (!description.equals("")) {
        // The resource is parsed as HTML, so markup in the description is rendered as styled text
        // rather than shown literally.
        descriptionView.setText(Html.fromHtml(description));
        descriptionView.setVisibility(View.VISIBLE);
      }
    }
    // The container is shown only by a button that has a URL. For example, if only the website
    // string is non-empty, the container and the website button become visible and the other four
    // buttons keep their layout visibility.
    RelativeLayout buttonLayout = this.findViewById(R.id.buttonLayout);
    if (buttonLayout != null) {
      ImageView facebookButton = this.findViewById(R.id.aboutUsFacebook);
      if (facebookButton != null) {
        // Declared final so the anonymous listener can capture it; each button's listener opens
        // only its own URL.
        final String facebookUrl = this.getString(R.string.About57280_facebook);
        if (!facebookUrl.equals("")) {
          buttonLayout.setVisibility(View.VISIBLE);
          facebookButton.setVisibility(View.VISIBLE);
          facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
              About57280.this.openUrl(facebookUrl);
            }
          });
        }
      }
      ImageView twitterButton = this.findViewById(R.id.aboutUsTwitter);
      if (twitterButton != null) {
        final String twitterUrl = this.getString(R.string.About57280_twitter);
        if (!twitterUrl.equals("")) {
          buttonLayout.setVisibility(View.VISIBLE);
          twitterButton.setVisibility(View.VISIBLE);
          twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
              About57280.this.openUrl(twitterUrl);
            }
          });
        }
      }
      ImageView linkedInButton = this.findViewById(R.id.aboutUsLinkedIn);
      if (linkedInButton != null) {
        final String linkedInUrl = this.getString(R.string.About57280_linkedin);
        if (!linkedInUrl.equals("")) {
          buttonLayout.setVisibility(View.VISIBLE);
          linkedInButton.setVisibility(View.VISIBLE);
          linkedInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
              About57280.this.openUrl(linkedInUrl);
            }
          });
        }
      }
      ImageView googlePlusButton = this.findViewById(R.id.aboutUsGooglePlus);
      if (googlePlusButton != null) {
        final String googlePlusUrl = this.getString(R.string.About57280_googleplus);
        if (!googlePlusUrl.equals("")) {
          buttonLayout.setVisibility(View.VISIBLE);
          googlePlusButton.setVisibility(View.VISIBLE);
          googlePlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
              About57280.this.openUrl(googlePlusUrl);
            }
          });
        }
      }
      ImageView websiteButton = this.findViewById(R.id.aboutUsWebsite);
      if (websiteButton != null) {
        final String websiteUrl = this.getString(R.string.About57280_website);
        if (!websiteUrl.equals("")) {
          buttonLayout.setVisibility(View.VISIBLE);
          websiteButton.setVisibility(View.VISIBLE);
          websiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
              About57280.this.openUrl(websiteUrl);
            }
          });
        }
      }
    }
    // The banner goes into contentAdLayout here, and onDelayedAdLoad loads it into the same view
    // again.
    AdBannerLoader.loadBanner(this, this.findViewById(R.id.contentAdLayout));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    return super.onOptionsItemSelected(menuItem);
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void setContentView() {
    // The ids looked up in onCreate are expected in this layout; any that are absent are skipped
    // by the null checks.
    this.setContentView(R.layout.about_us_main);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Loads the banner after the superclass has handled the delayed load, using the same target
    // view as onCreate.
    AdBannerLoader.loadBanner(this, this.findViewById(R.id.contentAdLayout));
  }

  @Override
  protected boolean isDetailActivity() {
    // This activity is not treated as a detail screen.
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    // The toolbar is enabled so that setToolbarTitle in onCreate has a toolbar to title.
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    // Passes the fixed key "material" to the shared static checker.
    return reachabilityChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The parent class names come from the activity_000_classes string array resource.
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  // URLs handled inside the app report failure via the return value; others start an external activity.
  public final void openUrl(String url) {
    if (IntentLauncher.isHandledInternally(url)) {
      // In-app handling reports failure by returning false, which shows a toast naming the URL;
      // the return then skips the external launch.
      if (!IntentLauncher.handleInternally(this, url)) {
        Toast.makeText(this, this.getString(R.string.failed_to_open_url, url), Toast.LENGTH_SHORT).show();
      }
      return;
    }
    try {
      IntentLauncher.launch(this, url);
    }
    catch (ActivityNotFoundException e) {
      Toast.makeText(this, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    // Window colouring is left to the superclass.
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.About57280_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    // A fixed type label, unlike the title, which comes from a resource.
    return "About";
  }
}
