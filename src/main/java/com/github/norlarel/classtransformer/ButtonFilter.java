/*
 * Hides buttons on two screens by id. It reads a screen's button list reflectively and removes
 * every GuiButton whose id is in that screen's hidden set. For the multiplayer screen it also lays
 * the remaining buttons out in one row near the bottom. Each field is found by trying several
 * candidate names through the class hierarchy. The list is edited in place, so the screen sees the
 * change directly, and a field that cannot be found just leaves that step undone.
 */
package com.github.norlarel.classtransformer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiButton;

public final class ButtonFilter {

  /**
   * Ids removed from the main menu; order does not matter since they are copied into a set.
   */
  private static final int[] HIDDEN_MAIN_MENU_IDS = {
    1,
    6,
    14,
    5
  };
  private static final int[] HIDDEN_MULTIPLAYER_IDS = {
    7,
    2,
    3,
    4
  };

  /**
   * Names are tried in array order; the first that exists with a List type (or int type for the
   * fields below) wins.
   */
  private static final String[] BUTTON_LIST_FIELD_CANDIDATES = {"field_73887_h", "i", "buttonList"};
  private static final String[] BUTTON_ID_FIELD_CANDIDATES = {"field_73741_f", "id"};
  private static final String[] BUTTON_X_FIELD_CANDIDATES = {"field_73746_c", "xPosition"};
  private static final String[] BUTTON_Y_FIELD_CANDIDATES = {"field_73743_d", "yPosition"};
  private static final String[] BUTTON_WIDTH_FIELD_CANDIDATES = {"field_73747_a", "width"};
  private static final String[] SCREEN_WIDTH_FIELD_CANDIDATES = {"field_73880_f", "width"};
  private static final String[] SCREEN_HEIGHT_FIELD_CANDIDATES = {"field_73881_g", "height"};

  private ButtonFilter() {}

  /**
   * Calls BootTiming.mainMenuShown and BootSplash.finish before filtering, and leaves the
   * remaining main-menu buttons where they are.
   */
  public static void filterMainMenuButtons(Object guiScreenInstance) {
    BootTiming.mainMenuShown();
    BootSplash.finish();
    filterButtonsById(guiScreenInstance, HIDDEN_MAIN_MENU_IDS, false);
  }

  public static void filterMultiplayerButtons(Object guiScreenInstance) {
    filterButtonsById(guiScreenInstance, HIDDEN_MULTIPLAYER_IDS, true);
  }

  private static void filterButtonsById(
      Object instance, int[] hiddenIds, boolean reposition) {
    if (instance == null) {
      return;
    }

    // Null here means no candidate list field was found or readable, and the screen is left
    // untouched.
    List buttonList = findListField(instance, BUTTON_LIST_FIELD_CANDIDATES);
    if (buttonList == null) {
      return;
    }

    Set<Integer> hidden = new HashSet<Integer>();
    for (int id : hiddenIds) {
      hidden.add(id);
    }

    List<Object> kept = new ArrayList<Object>();
    Iterator it = buttonList.iterator();
    while (it.hasNext()) {
      Object button = it.next();
      // Entries that are not GuiButton, or whose id cannot be read, are kept.
      if (button instanceof GuiButton) {
        Integer id = findIntField(button, BUTTON_ID_FIELD_CANDIDATES);
        if (id != null && hidden.contains(id)) {
          it.remove();
          continue;
        }
      }
      kept.add(button);
    }

    if (reposition) {
      Integer screenWidth = findIntField(instance, SCREEN_WIDTH_FIELD_CANDIDATES);
      Integer screenHeight = findIntField(instance, SCREEN_HEIGHT_FIELD_CANDIDATES);
      if (screenWidth != null && screenHeight != null) {
        // The row is made of 100-wide buttons with 10-pixel gaps, starting 160 left of centre. On
        // a 480x270 screen, three buttons land at x 80, 190 and 300 with y 230, which is a
        // 320-wide row centred exactly when three remain.
        int x = screenWidth / 2 - 160;
        int y = screenHeight - 40;
        for (Object button : kept) {
          if (!(button instanceof GuiButton)) {
            continue;
          }
          setIntField(button, BUTTON_WIDTH_FIELD_CANDIDATES, 100);
          setIntField(button, BUTTON_X_FIELD_CANDIDATES, x);
          setIntField(button, BUTTON_Y_FIELD_CANDIDATES, y);
          x += 110;
        }
      }
    }
  }

  private static List findListField(Object instance, String[] candidates) {
    for (String candidate : candidates) {
      for (Class<?> cls = instance.getClass(); cls != null; cls = cls.getSuperclass()) {
        try {
          Field f = cls.getDeclaredField(candidate);
          if (!List.class.isAssignableFrom(f.getType())) {
            continue;
          }
          f.setAccessible(true);
          return (List) f.get(instance);
        } catch (NoSuchFieldException ignored) {
        } catch (IllegalAccessException e) {
          // A field that exists but cannot be read ends the whole search with null instead of
          // trying later candidates.
          return null;
        }
      }
    }
    return null;
  }

  private static Integer findIntField(Object instance, String[] candidates) {
    Field f = resolveIntField(instance, candidates);
    if (f == null) {
      return null;
    }
    try {
      return f.getInt(instance);
    } catch (IllegalAccessException e) {
      return null;
    }
  }

  private static void setIntField(Object instance, String[] candidates, int value) {
    Field f = resolveIntField(instance, candidates);
    if (f == null) {
      return;
    }
    try {
      f.setInt(instance, value);
    } catch (IllegalAccessException ignored) {
    }
  }

  /**
   * Candidate order outranks class depth: the first name is sought through the entire hierarchy
   * before the second is tried.
   */
  private static Field resolveIntField(Object instance, String[] candidates) {
    for (String candidate : candidates) {
      for (Class<?> cls = instance.getClass(); cls != null; cls = cls.getSuperclass()) {
        try {
          Field f = cls.getDeclaredField(candidate);
          if (f.getType() != int.class) {
            continue;
          }
          f.setAccessible(true);
          return f;
        } catch (NoSuchFieldException ignored) {
        }
      }
    }
    return null;
  }
}
