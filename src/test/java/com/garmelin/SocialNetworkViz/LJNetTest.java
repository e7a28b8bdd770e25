/*
 * Drives LJNet without a window. setUp writes FOAF files for six people and one community, builds
 * an 800 by 600 LJNet and runs its setup. Each test then feeds it keystrokes and clicks through
 * the helpers below and reads its private fields by reflection. Typing a name into the top box and
 * pressing Enter puts that user in ring 0, the user's friends in ring 1 and their friends in ring
 * 2. Clicks focus a user and dim the others, and the second box filters by interest.
 * TestData.clean runs first in every test, clearing the files and the static user and interest
 * lists.
 */
package com.garmelin.SocialNetworkViz;

import static com.garmelin.SocialNetworkViz.LiveJournal.TestData.names;
import static com.garmelin.SocialNetworkViz.LiveJournal.TestData.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.garmelin.SocialNetworkViz.LiveJournal.LJUser;
import com.garmelin.SocialNetworkViz.LiveJournal.TestData;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

public class LJNetTest
{
    private LJNet net;

    @Before
    public void setUp() throws Exception
    {
        TestData.clean();
        TestData.foaf("alice", "Person", "bob carol dave club", "jazz chess");
        TestData.foaf("bob", "Person", "alice carol frank", "jazz");
        TestData.foaf("carol", "Person", "alice bob", "jazz baking");
        TestData.foaf("dave", "Person", "alice frank", "chess");
        TestData.foaf("frank", "Person", "bob dave", "chess");
        TestData.foaf("club", "Group", "alice", "jazz");
        TestData.foaf("zed", "Person", "", "jazz");
        net = new LJNet(new Dimension(800, 600));
        net.init();
    }

    /** What the stand-in's key listener does: sets key, then calls keyPressed. */
    private void key(int code, char c)
    {
        // Setting key before calling keyPressed keeps the listener's order, so LJNet sees the same
        // character whether it reads the event or key.
        net.key = c;
        net.keyPressed(new KeyEvent(net, KeyEvent.KEY_PRESSED, 0, 0, code, c));
    }

    private void type(String s)
    {
        // Each character goes in with VK_UNDEFINED as its key code, so only its char tells LJNet
        // what was typed.
        for (int i = 0; i < s.length(); i++)
            key(KeyEvent.VK_UNDEFINED, s.charAt(i));
    }

    private void load(String user)
    {
        // Goes into whichever box has the focus; before any click that is the top box, as the
        // first test loads alice without clicking.
        type(user);
        key(KeyEvent.VK_ENTER, '\n');
    }

    private void click(float x, float y)
    {
        // Sets the position directly and calls mouseClicked, skipping the AWT listener and its
        // requestFocus.
        net.mouseX = (int)x;
        net.mouseY = (int)y;
        net.mouseClicked();
    }

    /** Rests the mouse on the middle of a user's icon. */
    private void pointAt(LJUser u)
    {
        // x and y are the icon's top-left corner and scale its side, so the point lands on the
        // icon's centre.
        net.mouseX = (int)(u.x + u.scale / 2);
        net.mouseY = (int)(u.y + u.scale / 2);
    }

    private void clickOn(LJUser u)
    {
        pointAt(u);
        net.mouseClicked();
    }

    private Object field(String name) throws Exception
    {
        // getDeclaredField with setAccessible lets the tests read LJNet's private state, such as
        // primaryUser or secondaryUsers; a renamed field fails here with NoSuchFieldException.
        Field f = LJNet.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(net);
    }

    private float distance(LJUser u)
    {
        // Distance from the icon's centre to (400, 300), the middle of the 800 by 600 canvas built
        // in setUp.
        return (float)Math.hypot(u.x + u.scale / 2 - 400, u.y + u.scale / 2 - 300);
    }

    private ArrayList sortedNames(String listField) throws Exception
    {
        // Sorted so the assertions don't depend on the order in which LJNet places users around a
        // ring.
        ArrayList result = names((ArrayList)field(listField));
        Collections.sort(result);
        return result;
    }

    /** Names of the dimmed users, once each, in alphabetical order. */
    private String dimmed() throws Exception
    {
        // A TreeSet keeps each name once and in order, so its toString gives a fixed form such as
        // [bob, carol].
        TreeSet result = new TreeSet();

        for (Iterator i = ((ArrayList)field("allUsers")).iterator(); i.hasNext();)
        {
            LJUser u = (LJUser)i.next();

            if (u.status == LJUser.FADED)
                result.add(u.username);
        }

        return result.toString();
    }

    @Test
    public void typedUserIsLoadedIntoRings() throws Exception
    {
        load("alice");
        LJUser alice = user("alice");

        assertSame(alice, field("primaryUser"));
        assertEquals(0, alice.ring);
        assertEquals(360, alice.x, 0);
        assertEquals(260, alice.y, 0);
        // club is a Group, so loading it as alice's friend fails and it is dropped from the user
        // list.
        assertNull(user("club"));
        assertEquals(Arrays.asList("bob", "carol", "dave"), sortedNames("secondaryUsers"));
        // frank is a friend of bob and of dave, so he stands beyond each of them.
        assertEquals(Arrays.asList("frank", "frank"), sortedNames("tertiaryUsers"));

        // Every friend lies more than 80 from the centre, and every ring-2 user lies more than 50
        // beyond every friend.
        for (Iterator i = ((ArrayList)field("secondaryUsers")).iterator(); i.hasNext();)
        {
            LJUser friend = (LJUser)i.next();
            assertEquals(1, friend.ring);
            assertTrue(distance(friend) > 80);

            for (Iterator j = ((ArrayList)field("tertiaryUsers")).iterator(); j.hasNext();)
            {
                LJUser outer = (LJUser)j.next();
                assertEquals(2, outer.ring);
                assertTrue(distance(outer) > distance(friend) + 50);
            }
        }

        // Draws one frame with all three rings loaded; the test fails here only if drawing throws.
        net.loop();
    }

    @Test
    public void friendlessUserIsShownAlone() throws Exception
    {
        load("zed");

        assertSame(user("zed"), field("primaryUser"));
        // The centre position doesn't depend on having friends: x is 360, as it is for alice.
        assertEquals(360, user("zed").x, 0);
        assertTrue(((ArrayList)field("secondaryUsers")).isEmpty());
    }

    @Test
    public void boxesWorkBeforeAnyUserIsLoaded() throws Exception
    {
        // Enter with an empty box loads nobody and must not throw.
        key(KeyEvent.VK_ENTER, '\n');
        assertNull(field("primaryUser"));

        // (600, 10) lands in the top box, which then takes the typed name.
        click(600, 10);
        load("alice");
        assertEquals("alice", ((LJUser)field("primaryUser")).username);
    }

    @Test
    public void clickFocusesAUserAndDimsNonFriends() throws Exception
    {
        load("alice");
        LJUser bob = user("bob");
        // bob's friends are alice, carol and frank, so of the loaded users only dave is dimmed.
        clickOn(bob);

        assertSame(bob, field("focusedUser"));
        assertEquals(LJUser.FOCUSED, bob.status);
        assertEquals("[dave]", dimmed());
        // haloSize counts shared enabled interests: carol (jazz, baking) shares jazz with bob, and
        // dave (chess) shares none.
        assertEquals(1, user("carol").haloSize);
        assertEquals(0, user("dave").haloSize);

        // (300, 450) hits no icon, which clears the focus, the dimming and the halos.
        click(300, 450);
        assertNull(field("focusedUser"));
        assertEquals("[]", dimmed());
        assertEquals(0, user("carol").haloSize);
    }

    @Test
    public void hoverTellsCommonInterestsWithTheFocusedUser() throws Exception
    {
        load("alice");
        clickOn(user("bob"));
        LJUser carol = user("carol");
        pointAt(carol);
        // hover reads mouseX and mouseY, set by pointAt, and writes hoverUser and hoverMsg.
        net.hover();

        assertSame(carol, field("hoverUser"));
        assertEquals("1 common interests with bob:   jazz", field("hoverMsg"));
    }

    @Test
    public void arrowsMoveAlongTheGroupAndRRotatesTheRing() throws Exception
    {
        load("alice");
        ArrayList ring = (ArrayList)field("secondaryUsers");
        // Focuses the third of alice's three friends in ring order.
        clickOn((LJUser)ring.get(2));

        // With three friends, LEFT from index 2 wraps to index 0, and RIGHT steps back to 2.
        key(KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
        assertSame(ring.get(0), field("focusedUser"));
        key(KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
        assertSame(ring.get(2), field("focusedUser"));

        LJUser first = (LJUser)ring.get(0);
        float y = first.y;
        // R rotates the ring list itself, so the first friend ends at index 2 and is also moved on
        // screen.
        key(KeyEvent.VK_R, 'r');
        assertSame(first, ring.get(2));
        assertTrue(first.y != y);
    }

    @Test
    public void filterDimsUsersWithoutAMatchingInterest() throws Exception
    {
        load("alice");
        // (600, 55) lands in the interest filter box.
        click(600, 55);
        // The filter matches part of a name: "ches" keeps users with chess (alice, dave, frank)
        // and dims bob and carol, whose interests are only jazz and baking.
        type("ches");
        key(KeyEvent.VK_ENTER, '\n');
        assertEquals("[bob, carol]", dimmed());

        // DELETE drops the filter and undims everyone.
        key(KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED);
        assertEquals("[]", dimmed());

        type("ches");
        key(KeyEvent.VK_ENTER, '\n');
        // Empty space undims everyone; carol then has no interest left to list.
        click(300, 450);
        LJUser carol = user("carol");
        pointAt(carol);
        net.hover();
        assertEquals("Filtered interests:   ", field("hoverMsg"));

        // ESC empties the filter list and re-enables both of carol's interests.
        key(KeyEvent.VK_ESCAPE, (char)27);
        assertTrue(((ArrayList)field("filter")).isEmpty());
        assertEquals(2, carol.interestsEnabled);
    }

    @Test
    public void anotherUserIsLoadedFromTheTopBox() throws Exception
    {
        load("alice");
        LJUser alice = user("alice");
        // Clicking the top box again lets a second name replace the loaded one.
        click(600, 10);
        // '@' is not taken and BACK_SPACE removes the trailing x, so the box reads "dave".
        type("da@vex");
        key(KeyEvent.VK_BACK_SPACE, '\b');
        key(KeyEvent.VK_ENTER, '\n');

        assertSame(user("dave"), field("primaryUser"));
        assertEquals(0, user("dave").ring);
        // Loading anew builds fresh LJUser objects, so alice is a new instance, now in dave's ring
        // 1 with frank.
        assertNotSame(alice, user("alice"));
        assertEquals(Arrays.asList("alice", "frank"), sortedNames("secondaryUsers"));
    }
}
