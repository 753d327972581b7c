package com.jallatra.game;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): MenuActivity under Robolectric against the stand-in server. It loads, shows
 * the VK gate (target/start.png), signs in through the stand-in's VK ID and shows the menu
 * (target/menu.png). Not run by a plain `mvn test`: `mvn test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class Start {
    /**
     * Native graphics mode makes Robolectric draw real pixels, so the PNG files show the actual
     * screens.
     */
    @Test public void start() throws Exception {
        Ui.server();
        ActivityController<MenuActivity> c = Ui.menuController();
        MenuActivity a = c.get();
        Ui.draw(a.menuView);
        Ui.advance(2000);
        Ui.png(a.menuView, "start.png");
        // vkTap starts the browser. The browser's redirect is then fed back to the menu as the
        // callback intent.
        a.vkTap();
        Intent browser = Ui.nextStarted(a);
        assertNotNull(browser);
        Uri back = Ui.follow(browser.getDataString());
        c.newIntent(new Intent(Intent.ACTION_VIEW, back));
        // The menu shows only after both the user id and the avatar have arrived.
        Ui.until(() -> Settings.vkUserId != null && a.vkAvatar() != null);
        Ui.draw(a.menuView);
        Ui.advance(3000);
        Ui.png(a.menuView, "menu.png");
        System.out.println("Screens written: target/start.png, target/menu.png");
    }
}
