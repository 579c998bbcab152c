package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBindings;
import com.example.commoncodelibrary.utils.AdImageView;
import com.galdara.R;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;

/**
 * Binding for the activity_navigation_drawer layout: the drawer, its navigation view, the included
 * app bar (appBarMain, holding the toolbar) and the ad container at the bottom.
 */
public final class ActivityNavigationDrawerBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final AppBarMainBinding appBarMain;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final LinearLayout llAds;

  @NonNull
  public final AdView adView;

  @NonNull
  public final AdImageView imgAd;

  @NonNull
  public final NavigationView navView;

  private ActivityNavigationDrawerBinding(@NonNull DrawerLayout rootView,
      @NonNull AppBarMainBinding appBarMain, @NonNull LinearLayout llAds, @NonNull AdView adView,
      @NonNull AdImageView imgAd, @NonNull NavigationView navView) {
    this.rootView = rootView;
    this.appBarMain = appBarMain;
    this.drawerLayout = rootView;
    this.llAds = llAds;
    this.adView = adView;
    this.imgAd = imgAd;
    this.navView = navView;
  }

  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNavigationDrawerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNavigationDrawerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_navigation_drawer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNavigationDrawerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.appBarMain;
      View appBarMain = ViewBindings.findChildViewById(rootView, id);
      if (appBarMain == null) {
        break missingId;
      }
      AppBarMainBinding appBarMainBinding = AppBarMainBinding.bind(appBarMain);
      id = R.id.llAds;
      LinearLayout llAds = ViewBindings.findChildViewById(rootView, id);
      if (llAds == null) {
        break missingId;
      }
      id = R.id.adView;
      AdView adView = ViewBindings.findChildViewById(rootView, id);
      if (adView == null) {
        break missingId;
      }
      id = R.id.imgAd;
      AdImageView imgAd = ViewBindings.findChildViewById(rootView, id);
      if (imgAd == null) {
        break missingId;
      }
      id = R.id.navView;
      NavigationView navView = ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }
      return new ActivityNavigationDrawerBinding((DrawerLayout) rootView, appBarMainBinding, llAds,
          adView, imgAd, navView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  /**
   * Binding for the included app_bar_main layout, whose root takes the include's id appBarMain.
   */
  public static final class AppBarMainBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Toolbar toolbar;

    private AppBarMainBinding(@NonNull LinearLayout rootView, @NonNull Toolbar toolbar) {
      this.rootView = rootView;
      this.toolbar = toolbar;
    }

    @NonNull
    public LinearLayout getRoot() {
      return rootView;
    }

    @NonNull
    public static AppBarMainBinding bind(@NonNull View rootView) {
      int id;
      missingId: {
        id = R.id.toolbar;
        Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
        if (toolbar == null) {
          break missingId;
        }
        return new AppBarMainBinding((LinearLayout) rootView, toolbar);
      }
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
  }
}
