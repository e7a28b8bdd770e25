/*
 * Draws a radial graph of one user's friend network, with the chosen user in the centre, that
 * user's friends on an inner ellipse, and friends of friends fanned out along parabolas beyond
 * each friend. Typing a username and pressing Enter resets all state, loads the network two rings
 * out through LJUser.initialize, sorts the first ring, lays out positions, and the repeating loop
 * then draws connections and icons. Clicking focuses a user, fading everyone outside that user's
 * friend list and summarising common interests, while hovering shows interests shared with the
 * focused user. In filter mode the typed interests go to LJInterest.filter, and users left with no
 * enabled interest are faded. The allUsers list and the status field of each LJUser are shared
 * state that focus, defocus, refreshFilter and hover all rewrite.
 */
package com.garmelin.SocialNetworkViz;

import com.garmelin.SocialNetworkViz.LiveJournal.LJInterest;
import com.garmelin.SocialNetworkViz.LiveJournal.LJUser;
import com.garmelin.SocialNetworkViz.LiveJournal.sort.LJBottomUpClusterSort;
import com.garmelin.SocialNetworkViz.LiveJournal.sort.LJFriendSort;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Main visualization class - LiveJournal social network grapher.
 */
public class LJNet extends BApplet
{
    /**
     * Centre of the graph. It is null until a load succeeds and is set back to null by reset or a
     * failed load, and several methods return early while it is null.
     */
    private LJUser primaryUser = null;
    /** 
     * The list of first ring friends of the primaryUser.
     */
    private ArrayList secondaryUsers = new ArrayList();
    /** 
     * The list of second ring friends whose Users are at the second ring
     */
    private ArrayList tertiaryUsers = new ArrayList();
    /**
     * Holds one list per first-ring user, rebuilt by layoutUsers, containing that user's ring-2
     * friends. The same list objects are stored as each ring-2 user's group.
     */
    private ArrayList tertiaryGroups = new ArrayList();
    /**
     * Primary, ring-1 and ring-2 users in that order, built at the end of loadNewUser. The order
     * decides which overlapping icon wins a click or hover test.
     */
    private ArrayList allUsers = new ArrayList();
    private LJUser focusedUser = null;
    /**
     * The group list of the focused user, taken from its group field, which layoutUsers sets. The
     * 'r' key and the arrow keys step through it.
     */
    private ArrayList focusedGroup = null;
    private LJUser hoverUser = null;
    /**
     * This field and hoverChecked debounce the hover lookup: mouseMoved stamps the time and clears
     * the flag, and loop calls hover once the mouse has been still for 100 ms.
     */
    private int lastMouseMove = millis();
    private boolean hoverChecked = true;
    private boolean refreshScreen = true;
    private BImage screenBuffer = null;
    private boolean isInitialized = false;
    /**
     * Progress text written while loadNewUser runs and cleared afterwards. loadingMsg2 and
     * loadingMsg3 are parallel columns, one line per user being loaded.
     */
    private String loadingMsg = "";
    private String loadingMsg2 = "";
    private String loadingMsg3 = "";
    private String loadingMsg4 = "";
    private String centerMsg = "";
    private String socialNetworkMsg = "";
    private String networkInterestsMsg = "";
    private String hoverMsg = "";
    private String filterPrompt = "Click here to type a filter";
    private String newUserPrompt = "Click here to type the next username";
    private String nextUser = "";
    /**
     * Interest terms the user has committed with Enter. nextFilter is the term still being typed,
     * which refreshFilter applies as well.
     */
    private ArrayList filter = new ArrayList();
    private String nextFilter = "";
    /**
     * Starts in USER_ENTRY, so the first keystrokes type a username.
     */
    private int textEntryMode = USER_ENTRY;
    private static final int NONE = 0;
    private static final int USER_ENTRY = 1;
    private static final int FILTER_ENTRY = 2;
    /**
     * Per-user icon cache filled by getUserImage, keyed by LJUser and so relying on its equality.
     */
    private HashMap userImages = new HashMap();
    private boolean mutex = true;
    private int sizeWidth = 800;
    private int sizeHeight = 600;
    /**
     * Character count after which the hover message gets line breaks. loop also divides by it to
     * estimate how many lines the message takes.
     */
    private static final int HOVER_LINE_LENGTH = 100;

    /**
     * Only records the screen size. setup passes it to size().
     */
    public LJNet(Dimension screen)
    {
        sizeWidth = screen.width;
        sizeHeight = screen.height;
    }
    
    /**
     * Sets up the window size, frame rate and font.
     */
    void setup()
    {
        size(sizeWidth, sizeHeight);
        // The loop runs four times a second, so the 100 ms hover delay is only checked on those
        // frames.
        framerate(4);
        BFont font = loadFont("fonts" + File.separator + "Meta.vlw.gz");
        textFont(font);
        g.depthTest = false;
        // Text size follows the window width with a floor of 18. An 800-pixel window gives 10,
        // which is raised to 18, and a 1920-pixel window gives 25.
        int textsize = width / 75;

        if (textsize < 18)
            textsize = 18;

        textSize(textsize);
    }

    /**
     * The main draw loop.
     */
    void loop()
    {
        background(255, 255, 255);
        tint(255, 255, 255, 255);

        // keyPressed clears isInitialized for the whole load, so nothing is drawn while the lists
        // are being rebuilt. Curves are drawn before icons so that they sit behind them.
        if ((isInitialized) && (primaryUser != null))
        {
            // Connections are drawn only from first-ring users, and drawInterFriendConnections
            // links them only to other first-ring users.
            Iterator iter = secondaryUsers.iterator();
            while (iter.hasNext())
                drawInterFriendConnections((LJUser)iter.next());

            drawUser(primaryUser);

            for (iter = secondaryUsers.iterator(); iter.hasNext();)
                drawUser((LJUser)iter.next());

            for (iter = tertiaryUsers.iterator(); iter.hasNext();)
                drawUser((LJUser)iter.next());
        }

        // If the mouse has been still for a tenth of a second and the
        // hovered user has not been looked up yet, do it now
        if ((millis() > lastMouseMove + 100) && (!hoverChecked) &&
            (isFocusOwner()))
            hover();

        fill(200.0f, 50.0f, 0.0f);
        tint(255, 255, 255, 255);
        textMode(1);

        if (textEntryMode == USER_ENTRY)
        {
            text("Enter next user:  " + nextUser, width - 420, 20);
            text(loadingMsg, width - 420, 50);
            text(loadingMsg2, width - 420, 150);
            text(loadingMsg3, width - 220, 150);
            text(loadingMsg4, width - 220, 700);
        }
        else if (textEntryMode == NONE)
        {
            // White boxes behind the two prompts. mouseClicked tests the same horizontal span,
            // width-305 to width-20, for its two click areas.
            fill(255, 255, 255, 255);
            stroke(0);
            rect(width - 305, 0, 285, 25);
            rect(width - 305, 45, 285, 25);
            fill(200.0f, 50.0f, 0.0f);
            text("Click here to load a new user's network", 
                width - 300, 20);
            text("                           -or-", width - 300, 40);
            text("Click here to filter by interests", width - 300, 60);
        }
        else if (textEntryMode == FILTER_ENTRY)
        {
            fill(200.0f, 50.0f, 0.0f);
            text("Next interest to filter by:  " + nextFilter, 
                width - 300, 20);
            text("Current filters:  ", width - 300, 40);

            // Committed filters are listed beside the label, 20 pixels apart.
            Iterator i = filter.iterator();
            int index = 0;

            while (i.hasNext())
                text((String)i.next(), width - 150, 40 + (index++ * 20));
        }

        text(centerMsg, 20, 80);
        text(socialNetworkMsg, 110, 20);

        if (focusedUser != null)
            text(networkInterestsMsg, 5, 125);

        // Repeats the focused user's icon in a green frame at the top left.
        if (focusedUser != null)
        {
            stroke(0);
            fill(25.0f, 200.0f, 50.0f, 200.0f);
            rect(0, 0, 107, 107);
            image(getUserImage(focusedUser), 0, 0, 100, 100);
        }

        if (hoverUser != null)
        {
            fill(200.0f, 50.0f, 0.0f);
            image(getUserImage(hoverUser), 0, height - 100, 100, 100);
            int bottomOffset = 0;

            // The common-interest text shows only when hovering someone other than the focused
            // user, or in filter mode. It is raised 20 px for each estimated line: a 250-character
            // message gives bottomOffset 2, putting it at height-45 and the username line at
            // height-85.
            if (((focusedUser != null) && (!focusedUser.equals(hoverUser))) ||
                (textEntryMode == FILTER_ENTRY))
            {
                bottomOffset = hoverMsg.length() / HOVER_LINE_LENGTH;
                text(hoverMsg, 105, height - 5 - 20 * bottomOffset);
            }

            text("Hovered user: " + hoverUser.username, 105, height - 45 - (20 * bottomOffset));
            text("" + hoverUser.interests.size() + " total interests", 105, height - 25 - (20 * bottomOffset));
        }
    }

    public void keyPressed(KeyEvent keyEvent)
    {
        if (keyEvent == null)
            return;

        // Escape drops all typed text and filters and switches to NONE before the blocks below
        // run, so the key is not added to either entry string.
        if (keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE)
        {
            nextUser = "";
            nextFilter = "";
            filter = new ArrayList();
            textEntryMode = NONE;
            refreshFilter();
        }

        if (textEntryMode == USER_ENTRY)
        {
            // Enter loads the whole network inside this call, then clears the progress text and
            // returns to NONE.
            if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER)
            {
                isInitialized = false;
                reset();
                loadNewUser();
                clear();
                loadingMsg4 = "";
                loadingMsg3 = "";
                loadingMsg2 = "";
                loadingMsg = "";
                nextUser = "";
                isInitialized = true;
                textEntryMode = NONE;
            }
            else if (keyEvent.getKeyCode() == KeyEvent.VK_BACK_SPACE)
            {
                int length = nextUser.length() - 1;
                // Math.max keeps backspace on an empty string at substring(0, 0) rather than a
                // negative index.
                nextUser = nextUser.substring(0, Math.max(length, 0));
            }
            else
            {
                nextUser += keyEvent.getKeyChar();
                // Strips non-word characters, so key presses with no printable character are
                // dropped and the username holds only letters, digits and underscores.
                nextUser = nextUser.replaceAll("\\W", "");
            }
        }

        if (textEntryMode == FILTER_ENTRY)
        {
            if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER)
            {
                // An empty entry is ignored, so Enter never adds a blank filter.
                if (!nextFilter.equals(""))
                {
                    filter.add(nextFilter);
                    nextFilter = "";
                    refreshFilter();
                }
            }
            else if (keyEvent.getKeyCode() == KeyEvent.VK_DELETE)
            {
                // Delete removes the most recently committed filter and does nothing when the list
                // is empty.
                if (filter.size() > 0)
                    filter.remove(filter.size() - 1);

                refreshFilter();
            }
            else if (keyEvent.getKeyCode() == KeyEvent.VK_BACK_SPACE)
            {
                int length = nextFilter.length() - 1;
                nextFilter = nextFilter.substring(0, Math.max(length, 0));
                refreshFilter();
            }
            else
            {
                nextFilter += keyEvent.getKeyChar();
                // Whitespace is kept so multi-word interests can be typed. Every keystroke reruns
                // refreshFilter, so fading tracks the partly typed term.
                nextFilter = nextFilter.replaceAll("[^\\w\\s]", "");
                refreshFilter();
            }
        }

        if ((textEntryMode == NONE) && (focusedGroup != null))
        {
            // 'r' rotates the focused group by moving its first user to the end
            if ((key == 'r') && (secondaryUsers.contains(focusedUser)))
            {
                // Only ring-1 users pass this test, and their group is the secondaryUsers list
                // itself, so moving the head to the tail shifts every friend one slot around the
                // ellipse once layoutUsers runs.
                LJUser temp = (LJUser)focusedGroup.get(0);
                focusedGroup.remove(temp);
                focusedGroup.add(temp);
                // Force relayout
                layoutUsers();
            }

            if (keyEvent.getKeyCode() == KeyEvent.VK_LEFT)
            {
                // Left moves to the next index and wraps: with 5 users, index 4 goes to 0.
                int focus = focusedGroup.indexOf(focusedUser);
                focus((LJUser)focusedGroup.get((focus + 1) % focusedGroup.size()));
            }

            if (keyEvent.getKeyCode() == KeyEvent.VK_RIGHT)
            {
                int focus = focusedGroup.indexOf(focusedUser);
                // Adding size-1 before the modulo steps back one without a negative result: with 5
                // users, index 0 gives (0+4)%5 = 4.
                focus((LJUser)focusedGroup.get((focus + focusedGroup.size() - 1) % focusedGroup.size()));
            }
        }
    }

    // Detect mouse clicks and focus on the clicked-on user (if any)

    void mouseClicked()
    {
        // These two areas switch the entry mode whatever mode is current, and they return before
        // any user hit test.
        if ((mouseX > width - 305) && (mouseX < width - 20) &&
            (mouseY < 25) && (mouseY > 0))
        {
            textEntryMode = USER_ENTRY;

            return;
        }
        else if ((mouseX > width - 305) && (mouseX < width - 20) &&
            (mouseY < 65) && (mouseY > 40))
        {
            textEntryMode = FILTER_ENTRY;
            refreshFilter();

            return;
        }

        // Users can only be clicked once a network is loaded.
        if (primaryUser == null)
            return;

        // Each icon is hit-tested as a square with its top-left at (x, y) and side scale, and the
        // first match in allUsers order wins. A click on the already focused user is skipped, so
        // unless another icon overlaps, it falls through to defocus.
        boolean clickedUser = false;
        Iterator i = allUsers.iterator();

        while (i.hasNext())
        {
            LJUser u = (LJUser)i.next();

            if ((u.x < mouseX) && (u.x + u.scale > mouseX) &&
                (u.y < mouseY) && (u.y + u.scale > mouseY))
                if (!u.equals(focusedUser))
                {
                    focus(u);
                    clickedUser = true;

                    break;
                }
        }

        // A click on empty space, or on the focused user, clears the focus.
        if (!clickedUser)
        {
            defocus();
            layout();
        }
    }

    void mouseMoved()
    {
        lastMouseMove = millis();
        hoverChecked = false;
    }

    private void refreshFilter()
    {
        // Combines the committed filters with the term still being typed, so partial input filters
        // too.
        ArrayList filters = new ArrayList();
        filters.addAll(filter);

        if (!nextFilter.equals(""))
            filters.add(nextFilter);

        // Each user's enabled count is reset to its full interest count before LJInterest.filter
        // runs, so values from the previous filter do not carry over.
        for (Iterator i = allUsers.iterator(); i.hasNext();)
        {
            LJUser u = (LJUser)i.next();
            u.interestsEnabled = u.interests.size();
        }

        LJInterest.filter(filters);
        // defocus returns every user to NORMAL, so fading is only reapplied while still in filter
        // mode. After Escape, everyone stays normal.
        defocus();
        hoverUser = null;

        if (textEntryMode == FILTER_ENTRY)
            for (Iterator i = allUsers.iterator(); i.hasNext();)
            {
                LJUser u = (LJUser)i.next();

                if (u.interestsEnabled < 1)
                    u.status = LJUser.FADED;
            }
    }

    void hover()
    {
        // The previous hover user is kept only while it is visible and still under the mouse.
        // Faded users count as visible only if they carry a halo.
        LJUser h = hoverUser;

        // Drop the previous hover user unless the mouse is still on it
        if ((hoverUser == null) || ((h.status == LJUser.FADED) && (h.haloSize == 0)) ||
            !((h.x < mouseX) && (h.x + h.scale > mouseX) &&
            (h.y < mouseY) && (h.y + h.scale > mouseY)))
            hoverUser = null;

        // Picks the first visible user under the mouse in allUsers order, using the same square
        // hit test as mouseClicked.
        for (Iterator i = allUsers.iterator(); i.hasNext();)
        {
            LJUser u = (LJUser)i.next();

            if (((u.status == LJUser.FADED) && (u.haloSize == 0)) ||
                !((u.x < mouseX) && (u.x + u.scale > mouseX) &&
                (u.y < mouseY) && (u.y + u.scale > mouseY)))
                continue;

            hoverUser = u;

            break;
        }

        if ((focusedUser != null) && (hoverUser != null) &&
            (!focusedUser.equals(hoverUser)))
            // If there is a current focusedUser and a hoverUser
            if ((hoverUser.currentCommonInterests != null) &&
                (hoverUser.currentCommonInterests.size() != 0))
            {
                hoverMsg = hoverUser.currentCommonInterests.size() +
                    " common interests with " + focusedUser.username + ":   ";

                for (Iterator i = hoverUser.currentCommonInterests.iterator();
                    i.hasNext();)
                    hoverMsg += (((LJInterest)i.next()).name) + ", ";

                // The list ends with a trailing ", ", which is cut off. Then, at each multiple of
                // 100 characters, a break is inserted after the next comma. Searching resumes in
                // the already lengthened buffer, so if the first comma after 100 sits at 104, the
                // next search starts at 200.
                StringBuffer hoverMsgBuffer = new StringBuffer(hoverMsg.substring(0,
                    hoverMsg.lastIndexOf(", ")));

                // Check lengths and put in a few aligned newlines up front
                for (int position = HOVER_LINE_LENGTH;
                    (hoverMsgBuffer.length() > position) &&
                    (hoverMsgBuffer.indexOf(",", position) != -1);
                    position += HOVER_LINE_LENGTH)
                    hoverMsgBuffer.insert(hoverMsgBuffer.indexOf(",", position) + 1, "\n\n   ");

                hoverMsg = hoverMsgBuffer.toString();
            }
            else
            {
                hoverMsg = "No common interests with " +
                    focusedUser.username + ".";
            }
        else if ((focusedUser == null) && (hoverUser != null) &&
            (textEntryMode == FILTER_ENTRY))
        {
            // In filter mode with nothing focused, the message lists only the hovered user's
            // interests still enabled by the filter.
            hoverMsg = "Filtered interests:   ";

            for (Iterator iter = hoverUser.interests.iterator(); iter.hasNext();)
            {
                LJInterest interest = (LJInterest)iter.next();

                if (interest.enabled)
                    hoverMsg += interest.name + ", ";
            }

            // If no interest is enabled there is no ", " to trim.
            if (hoverMsg.lastIndexOf(", ") != -1)
                hoverMsg = hoverMsg.substring(0, hoverMsg.lastIndexOf(", "));
        }

        // Marks the lookup as done, so loop does not repeat it until the mouse moves again.
        hoverChecked = true;
    }

    private void focus(LJUser user)
    {
        // Clears the previous focus first so its fading and halos do not mix with the new ones.
        if ((focusedUser != null) && (!focusedUser.equals(user)))
            defocus();

        user.status = LJUser.FOCUSED;
        focusedUser = user;
        focusedGroup = focusedUser.group;

        // Perform the focusing of this user
        if (focusedUser != null)
        {
            // This local list holds the same users as the allUsers field, built fresh from the
            // three ring lists.
            ArrayList allUsers = new ArrayList();
            allUsers.add(primaryUser);
            allUsers.addAll(secondaryUsers);
            allUsers.addAll(tertiaryUsers);

            for (Iterator i = allUsers.iterator(); i.hasNext();)
            {
                LJUser u = (LJUser)i.next();

                if (u.equals(focusedUser))
                    continue;

                boolean found = false;

                for (Iterator j = focusedUser.friends.iterator(); j.hasNext();)
                {
                    LJUser u2 = (LJUser)j.next();

                    if (u2.equals(u))
                    {
                        found = true;

                        break;
                    }
                }

                // Any user not found by equality in the focused user's friend list is faded. Every
                // other user, faded or not, gets a halo computed against the focused user.
                if (!found)
                    u.status = LJUser.FADED;

                u.setHalo(focusedUser);
            }

            // Friends whose isInitialized is false were never loaded into the graph. With 40
            // friends and 6 unloaded, the message shows 34 and notes 6 more.
            int unshown = unshownFriends(focusedUser);
            socialNetworkMsg = focusedUser.username +
                "'s network" +
                "\n\nFriends in " + primaryUser.username + "'s network = " +
                (focusedUser.friends.size() - unshown) +
                (unshown > 0 ? ("\n\n   (" + (unshown) +
                " more friends are beyond it)") : "");

            // Get the most popular interests for this user
            ArrayList currentNetwork = new ArrayList();
            // The network is the focused user plus all of its friends, loaded or not. The top five
            // interests from getNetworkInterests are listed with their match counts across that
            // network.
            currentNetwork.add(focusedUser);
            currentNetwork.addAll(focusedUser.friends);
            networkInterestsMsg = "Calculating interest frequencies, please wait...";

            ArrayList mostCommonInterests = LJInterest.getNetworkInterests(currentNetwork);
            networkInterestsMsg = "Most common interests among " +
                focusedUser.username + "'s shown friends:";

            for (int index = 0; index < Math.min(5, mostCommonInterests.size());
                index++)
            {
                LJInterest interest = ((LJInterest)mostCommonInterests.get(index));
                int matches = interest.numMatches(currentNetwork);
                networkInterestsMsg += "\n\n  " + interest.name +
                    " [" + matches + " matches]";
            }

            if (mostCommonInterests.size() == 0)
                networkInterestsMsg += "\n\n   --- NONE ---";
        }
    }

    private void defocus()
    {
        // Before any network is loaded there is nothing to reset, and the messages are left as
        // they are.
        if (primaryUser == null)
            return;

        for (Iterator i = allUsers.iterator(); i.hasNext();)
        {
            LJUser u = (LJUser)i.next();
            u.status = LJUser.NORMAL;
            u.setHalo(null);
        }

        // Message fields are cleared only when something was focused, so repeated calls leave
        // other text alone.
        if (focusedUser != null)
        {
            focusedUser = null;
            focusedGroup = null;
            socialNetworkMsg = "No social network is currently selected";
            hoverMsg = "";
            networkInterestsMsg = "";
        }
    }

    private int unshownFriends(LJUser u)
    {
        // Counts friends whose isInitialized flag is false.
        Iterator i = u.friends.iterator();
        int result = 0;

        while (i.hasNext())
            if (!((LJUser)i.next()).isInitialized)
                result++;

        return result;
    }

    private void drawUser(LJUser u)
    {
        if (getUserImage(u) == null)
            return;

        // The hovered instance is drawn at 100 px. An object that equals the hovered user but is
        // not that instance is doubled in size and capped at 80, so a 16-px ring-2 icon becomes
        // 32.
        float scale = ((hoverUser != null) && (hoverUser == u)) ? 100 : u.scale;

        if ((hoverUser != null) && (hoverUser != u) && (hoverUser.equals(u)))
            scale = Math.min(80.0f, scale * 2);

        tint(255, 255, 255, 255);

        // Draw the halos behind the user
        if (u.haloSize > 0)
        {
            stroke(255, 255, 128, 192);
            fill(255, 255, 128, 92);

            // scale/√2 is half the icon's diagonal, so the circle encloses the square, and each
            // halo step beyond 4 adds 2 px. With scale 24 and haloSize 6, r is about 17 + 4 = 21.
            // The circle is passed as the corner of its 2r bounding box around the icon centre.
            float r = (scale / (float)Math.sqrt(2)) + Math.max(0, (u.haloSize - 4) * 2);
            float x = u.x + (scale / 2) - r;
            float y = u.y + (scale / 2) - r;
            ellipse(x, y, 2 * r, 2 * r);
        }

        // The focused user gets a frame extending 7 px beyond its icon on every side.
        if ((u.status == LJUser.FOCUSED) || (u.equals(focusedUser)))
        {
            stroke(0);
            fill(25.0f, 200.0f, 50.0f, 200.0f);
            rect(u.x - 7, u.y - 7, scale + 14, scale + 14);
            image(getUserImage(u), u.x, u.y, scale, scale);
        }
        else if (u.status == LJUser.NORMAL)
            image(getUserImage(u), u.x, u.y, scale, scale);
        else if (u.status == LJUser.FADED)
        {
            // Faded users are drawn at alpha 32 out of 255.
            tint(255, 255, 255, 32);
            image(getUserImage(u), u.x, u.y, scale, scale);
        }
    }

    private void drawInterFriendConnections(LJUser u)
    {
        for (Iterator iter = u.friends.iterator(); iter.hasNext();)
        {
            LJUser u2 = (LJUser)iter.next();

            // Only friends that are in the first ring and marked ring 1 are linked.
            if (!secondaryUsers.contains(u2) || !(u2.ring == 1))
                continue;

            // Links from a ring-1 user are faint grey, and links from the focused user are fully
            // opaque.
            if (secondaryUsers.contains(u))
                stroke(color(32, 32, 32, 30));

            if (u.equals(focusedUser))
                stroke(color(32, 32, 32, 255));

            // Distance is the shorter way round the ring. With 20 users at indices 2 and 17, the
            // gap is 15, which is over 10, so it becomes 5.
            int distance = Math.abs(secondaryUsers.indexOf(u) -
                secondaryUsers.indexOf(u2));

            distance = (distance > secondaryUsers.size() / 2) ? (secondaryUsers.size() - distance) : distance;

            // The control points move from each end along minus its angle, toward the centre, by
            // 10 px per step, so a 5-step link bows 50 px inward and far-apart friends curve
            // deeper into the middle.
            int bezierOffset = 10 * distance;

            bezier
            (
                u.connectionX, u.connectionY,
                u.connectionX - bezierOffset * cos(u.theta),
                u.connectionY - bezierOffset * sin(u.theta),
                u2.connectionX - bezierOffset * cos(u2.theta),
                u2.connectionY - bezierOffset * sin(u2.theta),
                u2.connectionX, u2.connectionY
            );
        }
    }

    private BImage getUserImage(LJUser user)
    {
        BImage storedBImage = (BImage)userImages.get(user);

        if (storedBImage != null)
            return storedBImage;

        // loadImageJar returns whatever loadImage gave for its placeholder file, so the default
        // image is used only when that result is null. The fallback is cached too, so a missing
        // icon is not retried.
        BImage bimage = loadImageJar(user.iconStr);

        if (bimage == null)
            bimage = loadImage("default-image.gif");

        userImages.put(user, bimage);

        return bimage;
    }

    private BImage loadImageJar(String filename)
    {
        // The AWT Toolkit reads the icon path. grabPixels waits until the whole image, with width
        // and height of -1, is delivered as RGB, or fails.
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Image img = toolkit.getImage(filename);
        // A fresh placeholder is loaded on each call, and its size and pixel array are overwritten
        // when grabbing succeeds. On failure or interruption it is returned unchanged.
        BImage placeholder = loadImage("dummy.jpg");

        try
        {
            PixelGrabber grabber = new PixelGrabber(img, 0, 0, -1, -1, true);

            if (grabber.grabPixels())
            {
                placeholder.width = grabber.getWidth();
                placeholder.height = grabber.getHeight();
                placeholder.pixels = (int[])grabber.getPixels();
            }
            else
                System.out.println("Error grabbing Pixels");
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        return placeholder;
    }

    private void reset()
    {
        // defocus must run before primaryUser is cleared, because it returns at once when
        // primaryUser is null.
        defocus();
        primaryUser = null;
        secondaryUsers = new ArrayList();
        tertiaryUsers = new ArrayList();
        tertiaryGroups = new ArrayList();
        allUsers = new ArrayList();
        // The shared interest and user registries are emptied, so the new load does not reuse the
        // previous network's entries.
        LJInterest.interests.clear();
        LJUser.allUsers = new ArrayList();
        System.gc();
    }

    private void loadNewUser()
    {
        // If initialize fails, the else branch sets primaryUser to null and the layout and list
        // building at the end handle the empty case.
        primaryUser = LJUser.addUser(nextUser, null);
        primaryUser.ring = 0;
        primaryUser.isShowing = true;
        primaryUser.parent = null;

        if (primaryUser.initialize())
        {
            centerMsg = "Please wait while I download the information for the " +
                primaryUser.friends.size() + " friends of " + primaryUser.username;
            loadingMsg = "loading " + nextUser + "...";
            primaryUser.loadIcon();

            // Go through and load the single-ring LJUser's
            Iterator iter = primaryUser.friends.iterator();
            loadingMsg += "\n\nloading friends of " + nextUser + " [" +
                primaryUser.friends.size() + "]...";

            while (iter.hasNext())
            {
                LJUser u2 = (LJUser)iter.next();
                loadingMsg2 += "loading " + u2.username + "\n\n";
                loadingMsg3 += "(friend of " + primaryUser.username + ")" + "\n\n";

                // Keeps a rolling window of about 400 characters. indexOf("\n")+2 skips past the
                // first "\n\n" pair, dropping the oldest line, and both columns are trimmed
                // together to stay aligned.
                if (loadingMsg2.length() > 400)
                {
                    loadingMsg2 = loadingMsg2.substring(loadingMsg2.indexOf("\n") + 2);
                    loadingMsg3 = loadingMsg3.substring(loadingMsg3.indexOf("\n") + 2);
                }

                // Self-friendship is skipped, and only friends whose initialize succeeds join the
                // first ring.
                if ((u2 != primaryUser) && u2.initialize())
                {
                    secondaryUsers.add(u2);
                    u2.ring = 1;
                    u2.isShowing = true;
                    u2.parent = primaryUser;

                    if (getUserImage(u2) == null)
                        u2.loadIcon();
                }
            }

            LJFriendSort sorter = new LJBottomUpClusterSort();
            ArrayList secondaryUsersSort = null;

            if (secondaryUsersSort == null)
            {
                // The ring-1 order from these two sorting passes decides each friend's angle in
                // layoutUsers and the curve depth in drawInterFriendConnections.
                secondaryUsers = sorter.sortUserList(secondaryUsers);
                secondaryUsers = sorter.sortUserListOptimally(secondaryUsers);
                centerMsg = "";
            }
            else
                secondaryUsers = secondaryUsersSort;

            centerMsg = "Please be aware that if this is the first time you are loading " +
                primaryUser.username + "'s network,\n\n" +
                "then it will take a very long time to load, compared to subsequent viewings (hours vs minutes).  \n\n" +
                "This is because there this visualization tool needs a LOT of data from LiveJournal, \n\n" +
                "and it has to go through and download it all for the first load of a person's info.\n\n\n\n";

            // Go through the two-rings-out LJUser's
            int loadedUsers = primaryUser.friends.size();
            int totalFriends = primaryUser.friends.size();

            for (iter = secondaryUsers.iterator(); iter.hasNext();)
                totalFriends += ((LJUser)iter.next()).friends.size();

            iter = secondaryUsers.iterator();
            int friendIndex = 0;
            loadingMsg += "\n\nloading friends of friends of " + nextUser + ":";
            // The trailing "\n\n" gives the first pass of the loop below a line to cut back to,
            // since each pass replaces the last line with the current friend's progress.
            loadingMsg += "\n\n";

            while (iter.hasNext())
            {
                LJUser u2 = (LJUser)iter.next();
                loadingMsg = loadingMsg.substring(0, loadingMsg.lastIndexOf("\n\n"));
                loadingMsg += "\n\n    loading the " +
                    u2.friends.size() + " friends of " + u2.username + " [" +
                    friendIndex + " of " +
                    secondaryUsers.size() + "]...";

                Iterator iter2 = u2.friends.iterator();
                int index = 0;
                // Holds copies to swap into u2.friends by position after iteration, so the list is
                // not changed while iter2 walks it.
                LJUser[] replacers = new LJUser[u2.friends.size()];

                while (iter2.hasNext())
                {
                    LJUser u3 = (LJUser)iter2.next();
                    loadingMsg2 += "loading " + u3.username + "\n\n";
                    loadingMsg3 += "(friend of " + u2.username + ")" + "\n\n";

                    loadingMsg4 = ((int)(((float)loadedUsers / (float)totalFriends) * 100.0f)) +
                        "% complete";

                    if (loadingMsg2.length() > 400)
                    {
                        loadingMsg2 = loadingMsg2.substring(loadingMsg2.indexOf("\n") + 2);
                        loadingMsg3 = loadingMsg3.substring(loadingMsg3.indexOf("\n") + 2);
                    }

                    // A user already shown in the outer ring gets a copy attached to this friend
                    if (tertiaryUsers.contains(u3) && !u3.equals(primaryUser) && !secondaryUsers.contains(u3))
                    {
                        LJUser newU3 = new LJUser(u3, u2);
                        newU3.ring = 2;
                        tertiaryUsers.add(newU3);
                        replacers[index] = newU3;
                    }
                    else if (u3.initialize() && !u3.equals(primaryUser) && !secondaryUsers.contains(u3))
                    {
                        tertiaryUsers.add(u3);
                        u3.ring = 2;
                        u3.isShowing = true;

                        if (getUserImage(u3) == null)
                            u3.loadIcon();
                    }

                    index++;
                    loadedUsers++;
                }

                // Removing and re-adding at the same index keeps the friend order while swapping
                // in the copy.
                for (index = 0; index < replacers.length; index++)
                    if (replacers[index] != null)
                    {
                        u2.friends.remove(index);
                        u2.friends.add(index, replacers[index]);
                    }

                friendIndex++;
                loadedUsers++;

                // The sorted order of each friend list decides where ring-2 users sit along their
                // parabola.
                u2.friends = sorter.sortUserList(u2.friends);
            }

            sorter = null;
        }
        else
            primaryUser = null;

        // This runs even after a failed load, in which case layoutUsers returns at once and
        // allUsers gets only the empty lists.
        layoutUsers();
        centerMsg = "";

        if (primaryUser != null)
            allUsers.add(primaryUser);
        allUsers.addAll(secondaryUsers);
        allUsers.addAll(tertiaryUsers);
    }

    private void layoutUsers()
    {
        if (primaryUser == null)
            return;

        float maxScale = 80;
        float minScale = 24;

        primaryUser.scale = maxScale;
        // The primary icon is centred at 80 px: in an 800x600 window it sits at (360, 260).
        primaryUser.x = width / 2 - (int)primaryUser.scale / 2;
        primaryUser.y = height / 2 - (int)primaryUser.scale / 2;

        int n = secondaryUsers.size();
        int i = 0;

        // Approximate the inner ellipse's circumference to size the first ring icons
        Iterator iter = secondaryUsers.iterator();
        float rx1 = width / 4.0f;
        float ry1 = height / 4.0f; // Inner ring radii, halfway from the center to the edge of the screen
        // This uses 2*pi*sqrt((a^2+b^2)/2) with a quarter of each radius squared, so it is 1/sqrt(2)
        // of that common approximation. For an 800x600 window, rx1 = 200 and ry1 = 150, giving about
        // 785. Each first-ring icon then gets 785 / n, clamped to the 24..80 range. An empty
        // secondaryUsers list makes n zero, and the quotient is infinite before it is clamped to
        // 80.
        float ellipseCircumference =
            (float)(2.0 * Math.PI) * sqrt
            ((float)(0.25 * rx1 * rx1 + .25 * ry1 * ry1));
        float scale = Math.min(maxScale, Math.max(minScale, ellipseCircumference / n));
        // The inner radii shrink by half an icon, keeping first-ring icons inside the inner
        // ellipse. The outer radii sit 12 px inside the window edge, giving 388 by 288 for
        // 800x600.
        rx1 -= scale / 2.0f;
        ry1 -= scale / 2.0f;
        float rx2 = (width / 2.0f) - minScale / 2.0f;
        float ry2 = (height / 2.0f) - minScale / 2.0f;
        float thetaCount = 0;
        int totalFriends = 0;

        for (iter = secondaryUsers.iterator(); iter.hasNext();)
            totalFriends += ((LJUser)iter.next()).friends.size();

        // Rebuilt on every layout, because the 'r' key calls layoutUsers again.
        tertiaryGroups.clear();

        for (iter = secondaryUsers.iterator(); iter.hasNext(); i++)
        {
            LJUser u = (LJUser)iter.next();
            u.group = secondaryUsers;
            // Collects this friend's ring-2 users from both friends and duplicateFriends. Each
            // one's group points at this list for arrow-key stepping.
            ArrayList tertiaryFriends = new ArrayList();

            for (Iterator iter2 = u.friends.iterator(); iter2.hasNext();)
            {
                LJUser u2 = (LJUser)iter2.next();

                if (u2.ring == 2)
                {
                    u2.group =tertiaryFriends;
                    tertiaryFriends.add(u2);
                }
            }

            for (Iterator iter2 = u.duplicateFriends.iterator(); iter2.hasNext();)
            {
                LJUser u2 = (LJUser)iter2.next();

                if (u2.ring == 2)
                {
                    u2.group = tertiaryFriends;
                    tertiaryFriends.add(u2);
                }
            }

            tertiaryGroups.add(tertiaryFriends);
            int numFriends = tertiaryFriends.size();
            // First-ring icons are capped at 64 px even when the computed scale reaches 80.
            u.scale = Math.min(64, scale);
            u.thetaSpread = (float)(Math.PI * 2) / n;
            // Angles are evenly spaced and offset by half a step. With 8 friends the spread is π/4
            // and the first sits at π/8.
            u.theta = (float)(Math.PI * 2) * i / n +
                .5f * u.thetaSpread;

            thetaCount += u.thetaSpread;

            float closeX = rx1 * cos(u.theta);
            float closeY = ry1 * sin(u.theta);
            float farX = rx2 * cos(u.theta);
            float farY = ry2 * sin(u.theta);
            u.x = (int)(width / 2 + (int)closeX - u.scale / 2.0f);
            u.y = (int)(height / 2 + (int)closeY - u.scale / 2.0f);

            // The connection point is the icon edge nearest the centre: right-half icons use their
            // left edge and left-half icons their right edge, and vertically the same.
            if (u.x > width / 2)
                u.connectionX = u.x;
            else
                u.connectionX = u.x + u.scale;

            if (u.y > height / 2)
                u.connectionY = u.y;
            else
                u.connectionY = u.y + u.scale;

            // Lay the friends of this user out along a parabola pointing away from the center
            push();
            translate(0, 0, 0);
            translate(width / 2 + farX, height / 2 + farY, 0);
            rotateZ(((float)(Math.PI / 2) + atan2((u.y + u.scale / 2) - height / 2,
                (u.x + u.scale / 2) - width / 2)));

            float r1 = (float)Math.sqrt(closeX * closeX + closeY * closeY);
            float r2 = (float)Math.sqrt(farX * farX + farY * farY);
            // p is a fifth of r2(1 - cos(spread/2)), so a wider slice gives a wider parabola.
            float p = r2 - r2 * cos(u.thetaSpread / 2.0f);
            p = (float)(p * 0.2);

            // At parameter t the depth p·t² equals the gap between the two ellipses. The range is
            // then limited to 0.9 of that, or to t·n/10 for fewer than 9 friends, so 5 friends use
            // half the width.
            float t = (float)Math.sqrt((r2 - r1) / p);
            t = (float)Math.min(
                0.9 * t,
                t * numFriends / 10.0);
            float length = parabolaArcLength(p, -1 * t, t);
            // The arc is split evenly among the friends. For 1 to 9 friends the first starts half
            // a step in, so the set is centred. With no friends the quotient is infinite, but
            // neither the half step nor the loop runs.
            float lengthIncrement = length / numFriends;
            float s = -1 * t;

            if ((numFriends >= 1) && (numFriends < 10))
                s += 0.5 * parabolaArcLengthIncrement(p, s, lengthIncrement);

            for (int j = 0; j < numFriends; j++)
            {
                LJUser tertiary = (LJUser)tertiaryFriends.get(j);
                tertiary.scale = 16;

                // Local point (2ps, ps²) traces the parabola x² = 4py as s advances by equal arc
                // steps.
                tertiary.x = screenX(2 * p * s, p * s * s, 0);
                tertiary.y = screenY(2 * p * s, p * s * s, 0);
                s += parabolaArcLengthIncrement(p, s, lengthIncrement);
            }

            pop();
        }
    }

    private float parabolaArcLength(float p, float t0, float t1)
    {
        // Definite arc length of (2ps, ps²) between t0 and t1. With p = 1 from -1 to 1 this gives
        // about 4.59.
        return (parabolaIntegralFunction(p, t1) - parabolaIntegralFunction(p, t0));
    }

    /**To be used in the parabolic arclength formula to compare lengths */
    private float parabolaIntegralFunction(float p, float t)
    {
        // Antiderivative of the speed 2p√(1+t²). The log term equals p·asinh(t) plus a constant
        // p·ln(2p), which cancels in the difference. p must be positive for the log argument to
        // stay positive.
        return ((t * p * sqrt(1 + t * t)) + (p * (float)Math.log(2 * p * t +
            2 * p * sqrt(1 + t * t))));
    }

    /**
     * Finds the step in the parabola parameter, starting at t0, that
     * covers roughly the given arc length.
     */
    private float parabolaArcLengthIncrement(float p, float t0, float arc)
    {
        // Linear search in steps of 0.01, stopping once the arc is within 0.25 of the target. The
        // result is at least one step and may overshoot by up to one step.
        float increment = 0.01f;
        float guess = t0 + increment;

        while (parabolaArcLength(p, t0, guess) < arc - 0.25)
            guess += increment;

        return (guess - t0);
    }
}
