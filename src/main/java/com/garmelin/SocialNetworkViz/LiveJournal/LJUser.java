/*
 * Models a LiveJournal account and its links. The static allUsers registry, through addUser, holds
 * one LJUser per username. initialize fills a user from a serialized cache under
 * bin/data/serialized, or else downloads the FOAF RDF feed and parses it with Jena ARP. The inner
 * handler writes fields, friends and interests straight into the user. After a FOAF load the user
 * is written back to the cache. writeObject and readObject store only plain fields and name lists,
 * and links are resolved again by name through addUser and LJInterest.addInterest. Layout and
 * status fields are kept at the end of the class.
 */
package com.garmelin.SocialNetworkViz.LiveJournal;

import com.hp.hpl.jena.rdf.arp.ALiteral;
import com.hp.hpl.jena.rdf.arp.ARP;
import com.hp.hpl.jena.rdf.arp.ARPEventHandler;
import com.hp.hpl.jena.rdf.arp.AResource;

import java.awt.MediaTracker;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.ImageIcon;

public class LJUser implements Serializable
{
  /**
   * Runs once when the class loads and makes bin/data/<c> and bin/data/serialized/<c> for each of
   * the 37 leading characters, relative to the working directory. mkdir does not create parents,
   * so if bin/data is absent the calls create nothing and raise no error.
   */
  static
  {
    String folders = "_0123456789abcdefghijklmnopqrstuvwxyz";

    for (int i = 0; i < folders.length(); i++)
    {
      File folder = new File("bin" + File.separator + "data" + File.separator + folders.substring(i, i + 1));

      if (!folder.exists())
      {
        folder.mkdir();
      }

      // This is checked inside the loop, but only the first pass can actually create it.
      File serializedFolder = new File("bin" + File.separator + "data" + File.separator + "serialized");

      if (!serializedFolder.exists())
      {
        serializedFolder.mkdir();
      }

      folder = new File("bin" + File.separator + "data" + File.separator + "serialized" + File.separator + folders.substring(i, i + 1));

      if (!folder.exists())
      {
        folder.mkdir();
      }
    }
  }

  public static String filePrefix = "";

  /**
   * Registry of every user made through addUser; lookups scan it in order, matching by username.
   */
  public static ArrayList allUsers = new ArrayList();

  /**
   * The user whose friend list introduced this one; addUser may reassign it later.
   */
  public LJUser parent = null;
  public boolean isInitialized = false;
  public String username = "";

  private String homepage = "";
  private String aimID = "";
  private String yahooID = "";
  private String icqID = "";
  private String msnID = "";
  private String birthdate = "";
  /**
   * Holds shared LJInterest objects; only interestNames is written when serializing.
   */
  public ArrayList interests = new ArrayList();
  public ArrayList interestNames = new ArrayList(); // added to support serializability
  /**
   * Starts at 0 and is only ever decremented, by LJInterest.filter, once for each disabled
   * interest this user has.
   */
  public int interestsEnabled = 0;
  public ArrayList friends = new ArrayList();
  public ArrayList friendNames = new ArrayList(); // added to support serializability
  public ArrayList duplicateFriends = new ArrayList();
  public ArrayList group = null;
  public ImageIcon icon = null;
  public String iconStr = "";
  private boolean isCommunity = false;

  public boolean isShowing = false;
  public boolean isFocused = false;

  /**
   * Only addUser calls this, which keeps the registry at one instance per username.
   */
  private LJUser(String username, LJUser parent)
  {
    this.username = username;
    this.parent = parent;
  }

  /**
   * Shares the friends and interests lists with old rather than copying them, and adds itself to
   * each interest's users. The copy is not added to allUsers, and its interestNames and
   * friendNames start empty.
   */
  public LJUser(LJUser old, LJUser parent)
  {
    aimID = old.aimID;
    yahooID = old.yahooID;
    msnID = old.msnID;
    icqID = old.icqID;
    homepage = old.homepage;
    birthdate = old.birthdate;
    iconStr = old.iconStr;
    icon = old.icon;
    friends = old.friends;
    interests = old.interests;

    for (Iterator i = interests.iterator(); i.hasNext();)
    {
      LJInterest temp = (LJInterest) i.next();
      temp.users.add(this);
    }

    isInitialized = old.isInitialized;
    isCommunity = old.isCommunity;
    isFocused = old.isFocused;
    isShowing = old.isShowing;

    username = old.username;

    this.parent = parent;
  }

  /**
   * Returns true once data is loaded. Returns false when no FOAF file can be had, when the account
   * is a community, or when an exception reaches the outer catch. The serialized cache is tried
   * first, and any failure there falls back to downloading and parsing FOAF.
   */
  public boolean initialize()
  {
    if (isInitialized)
    {
      return true;
    }

    InputStream is = null;

    try
    {
      try
      {

        // fileInside rejects a username whose path would leave the serialized folder, such as one
        // containing ../. The first character chooses the subfolder, so an empty username throws
        // here and again in the catch, and the outer catch then returns false.
        File f = fileInside("bin" + File.separator + "data" + File.separator + "serialized", "bin" + File.separator + "data" + File.separator + "serialized" + File.separator + username.substring(0, 1) + File.separator + username + ".obj");

        is = new FileInputStream(f);

        ObjectInputStream ois = new ObjectInputStream(is);

        // readObject builds a separate object. Its values are copied onto this registered instance
        // so the registry still holds one object per name.
        LJUser cachedUser = (LJUser) ois.readObject();
        username = cachedUser.username;
        homepage = cachedUser.homepage;
        aimID = cachedUser.aimID;
        yahooID = cachedUser.yahooID;
        msnID = cachedUser.msnID;
        icqID = cachedUser.icqID;
        birthdate = cachedUser.birthdate;
        iconStr = cachedUser.iconStr;
        icon = cachedUser.icon;
        isCommunity = cachedUser.isCommunity;

        /*
        the cached copy only holds interest names; each one is turned back into
        a shared LJInterest through the static registry.
       */
        for (Iterator i = cachedUser.interestNames.iterator(); i.hasNext();)
        {
          String intName = (String) i.next();
          interests.add(LJInterest.addInterest(intName, this));
        }

        /*
        the cached copy only holds friend names; each one is turned back into
        a shared LJUser through the static registry.
       */
        for (Iterator i = cachedUser.friendNames.iterator(); i.hasNext();)
        {
          String friendName = (String) i.next();
          // addUser may move the friend's parent to this user; the friends themselves are not
          // initialized here.
          friends.add(LJUser.addUser(friendName, this));
        }

        isInitialized = true;

        ois.close();
        is.close();

        return true;

      }
      catch (Exception e)
      {
        // Any cache failure lands here, whether the file is missing, unreadable or of an
        // incompatible class.
        System.out.println("No local cached copy of data for user " + username);
        close(is);
        File foafFile = fileInside("bin" + File.separator + "data", "bin" + File.separator + "data" + File.separator + username.substring(0, 1) + File.separator + username + "-foaf");

        boolean downloaded = false;

        if (!foafFile.exists())
        {
          // A FOAF file already on disk is reused without being fetched again.
          downloadTextFile("http://www.livejournal.com/~" + username + "/data/foaf", foafFile);
          downloaded = true;
        }

        // A failed request leaves no file; a download cut off midway fails the parse below.
        if (!foafFile.exists())
        {
          return false;
        }

        // ARP reports each RDF triple to FoafParserHandler, which updates this user's fields,
        // friends and interests as the parse goes.
        ARP parser = new ARP();
        ARPEventHandler handler = new FoafParserHandler();
        parser.setStatementHandler(handler);

        InputStream foafStream = new FileInputStream(foafFile);

        try
        {
          parser.load(foafStream);
        }
        catch (Exception e1)
        {
          foafStream.close();

          // A download cut off midway does not parse; dropping it lets the next load fetch it
          // again.
          if (downloaded)
          {
            foafFile.delete();
          }

          // The outer catch returns false. Friends and interests added before the error stay
          // attached.
          throw e1;
        }

        foafStream.close();

        parser = null;

        // if this is actually a community, delete it from allUsers
        // and give up
        if (isCommunity)
        {
          // Once removed, a later addUser with this name creates a fresh, uninitialized instance.
          allUsers.remove(this);
          return false;
        }

        /* ******* begin icon load code ************** */

        String prefix = "bin" + File.separator;

        // The icon is cached beside the FOAF file as <name>-icon. iconStr keeps only the path, and
        // loadIcon reads the image from it later.
        File imageFile = fileInside(prefix + "data", prefix + "data" + File.separator + username.substring(0, 1) + File.separator + username + "-icon");

        if (imageFile.exists())
        {
          iconStr = prefix + "data" + File.separator + username.substring(0, 1) + File.separator + username + "-icon";
        }
        else
        {
          try
          {
            // Only the head of the RSS feed is read. Whole lines are appended until 600 characters
            // are reached, so the result can run up to one line past that.
            String rssHead = downloadChars("http://www.livejournal.com/~" + username + "/data/rss", 600);

            if (rssHead != null)
            {

              String imageUrl = rssHead.substring(rssHead.indexOf("<image>"));
              imageUrl = imageUrl.substring(imageUrl.indexOf("<url>") + 5, imageUrl.indexOf("</url>"));
              downloadBinaryFile(imageUrl, imageFile);

              // A failed download leaves no file; the catch below turns that into the default image.
              if (!imageFile.exists())
              {
                throw new IOException("No icon from " + imageUrl);
              }

              iconStr = prefix + "data" + File.separator + username.substring(0, 1) + File.separator + username + "-icon";
            }
            else
            {
              // A null head means downloadChars hit an error.
              iconStr = prefix + "data" + File.separator + "default-image.gif";
            }
          }
          catch (Exception e1)
          {
            iconStr = prefix + "data" + File.separator + "default-image.gif";
          }

        }

        /* ******** end icon load code *************** */

        isInitialized = true;

        // fill the name lists so this user can be serialized to the local cache
        try
        {
          // The name lists are filled only on this path, because writeObject stores names rather
          // than linked objects. After a cache hit they stay empty.
          for (Iterator i = interests.iterator(); i.hasNext();)
          {
            LJInterest tempInt = (LJInterest) i.next();
            interestNames.add(tempInt.name);
          }

          for (Iterator i = friends.iterator(); i.hasNext();)
          {
            LJUser tempUser = (LJUser) i.next();
            friendNames.add(tempUser.username);
          }

          File f = fileInside("bin" + File.separator + "data" + File.separator + "serialized", "bin" + File.separator + "data" + File.separator + "serialized" + File.separator + username.substring(0, 1) + File.separator + username + ".obj");

          OutputStream os = new FileOutputStream(f);
          ObjectOutputStream oos = new ObjectOutputStream(os);
          // The icon is written as it currently stands; initialize never calls loadIcon, so here
          // it is null unless set earlier.
          oos.writeObject(this);
          oos.close();
          os.close();
          return true;

        }
        catch (Exception e1)
        {
          // A failed cache write is only printed, and the user still counts as initialized and
          // returns true.
          e1.printStackTrace();
        }

        return true;
      }
    }

    catch (Exception e)
    {
      System.out.println("EXCEPTION CAUGHT while initializing " + username);
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Both paths are resolved canonically, and an IOException is thrown unless path lies under base.
   * Appending the separator stops a sibling such as bin/data2 from matching bin/data. For example,
   * bin/data/../x resolves outside bin/data and is rejected.
   */
  private static File fileInside(String base, String path) throws IOException
  {
    File file = new File(path);
    String basePath = new File(base).getCanonicalPath() + File.separator;

    if (!file.getCanonicalPath().startsWith(basePath))
    {
      throw new IOException("Path outside " + base + ": " + path);
    }

    return file;
  }

  /**
   * Users match by username alone, so contains and remove on lists of users go by name.
   */
  public boolean equals(Object other)
  {
    if (other instanceof LJUser && username.equals(((LJUser) other).username))
    {
      return true;
    }

    return false;
  }

  /**
   * setHalo fills this with the enabled interests shared with the user it last compared against,
   * and sets it to null when either side has no interests.
   */
  public ArrayList currentCommonInterests = null;

  /*
Updates this user's current halo size to reflect the count of
currently enabled interests shared between "this" and other.

*/

  public void setHalo(LJUser other)
  {

    int commonalities = 0;

    // A null other or an empty list gives a halo of 0 and a null list, rather than an empty list.
    if (other == null || interests.size() == 0 || other.interests.size() == 0)
    {
      this.haloSize = 0;
      currentCommonInterests = null;
      return;
    }

    currentCommonInterests = new ArrayList();

    for (Iterator i = interests.iterator(); i.hasNext();)
    {
      LJInterest interest = (LJInterest) i.next();

      // LJInterest does not override equals, so contains relies on addInterest handing out one
      // object per name. For example, 3 shared interests with one of them disabled give a haloSize
      // of 2.
      if (interest.enabled && other.interests.contains(interest))
      {
        commonalities++;
        currentCommonInterests.add(interest);
      }

    }

    this.haloSize = commonalities;
  }

  /**
   * Returns the registered user with this name, or creates and registers one. An existing user
   * gets the new parent only if it has none or its current parent is not showing, so a showing
   * parent keeps its child.
   */
  public static LJUser addUser(String username, LJUser parent)
  {
    for (Iterator current = allUsers.iterator(); current.hasNext();)
    {
      LJUser currentUser = (LJUser) current.next();

      if (currentUser.username.equals(username))
      {
        if (currentUser.parent == null || !currentUser.parent.isShowing)
        {
          currentUser.parent = parent;
        }

        return currentUser;
      }
    }

    LJUser newUser = new LJUser(username, parent);
    allUsers.add(newUser);

    return newUser;
  }

  /**
   * Copies the URL line by line, writing each line ending as a newline. On error it prints a
   * message and returns without throwing. A failure before the FileWriter opens leaves no file,
   * which initialize checks for.
   */
  public static void downloadTextFile(String url, File file)
  {
    InputStream in = null;
    BufferedWriter urlOutput = null;

    try
    {
      URL urlObject = new URL(url);
      in = urlObject.openStream();
      BufferedReader urlInput = new BufferedReader(new InputStreamReader(in));
      urlOutput = new BufferedWriter(new FileWriter(file));

      String nextLine = "";
      while ((nextLine = urlInput.readLine()) != null)
      {
        urlOutput.write(nextLine + "\n");
      }

      urlOutput.close();
      urlInput.close();
      in.close();

    }
    catch (Exception e)
    {
      System.err.println("error downloading ascii file: " + url);
      close(urlOutput);
      close(in);
    }
  }

  /**
   * Returns null on any error. Otherwise it returns whole lines until at least numChars characters
   * are buffered or the stream ends.
   */
  public static String downloadChars(String url, int numChars)
  {
    InputStream in = null;

    try
    {
      URL urlObject = new URL(url);

      in = urlObject.openStream();
      BufferedReader urlInput = new BufferedReader(new InputStreamReader(in));

      StringBuffer charBuffer = new StringBuffer("");

      String nextLine = "";
      while (charBuffer.length() < numChars && ((nextLine = urlInput.readLine()) != null))
      {
        charBuffer.append(nextLine + "\n");
      }

      urlInput.close();
      in.close();

      return charBuffer.toString();
    }
    catch (Exception e)
    {
      System.err.println("error downloading ascii file: " + url);
      close(in);
      return null;
    }
  }

  /**
   * Buffers the entire body one byte at a time in a 40000-byte array and opens the file only after
   * the stream ends. A read error, or a body over 40000 bytes (which overruns the array),
   * therefore leaves no file behind.
   */
  public static void downloadBinaryFile(String url, File file)
  {
    InputStream in = null;
    FileOutputStream urlOutput = null;

    try
    {
      URL urlObject = new URL(url);
      in = urlObject.openStream();

      byte[] bytes = new byte[40000];
      int nextByte;
      int i = 0;
      while ((nextByte = in.read()) != -1)
      {
        bytes[i] = (byte) nextByte;
        i++;
      }

      urlOutput = new FileOutputStream(file);

      urlOutput.write(bytes, 0, i);
      urlOutput.close();
      in.close();

    }
    catch (Exception e)
    {
      System.err.println("error downloading binary file: " + url);
      close(urlOutput);
      close(in);
    }
  }

  /**
   * Closes a non-null stream and ignores IOException, so cleanup inside catch blocks cannot throw
   * again.
   */
  private static void close(Closeable stream)
  {
    try
    {
      if (stream != null)
      {
        stream.close();
      }
    }
    catch (IOException e)
    {
    }
  }

  /**
   * ImageIcon waits for the image while it is constructed, so the status read here is final. Any
   * status other than COMPLETE, such as a missing file, returns false.
   */
  public boolean loadIcon()
  {
    icon = new ImageIcon(iconStr);
    return icon.getImageLoadStatus() == MediaTracker.COMPLETE;
  }

  /**
   * Writes names in place of the linked friend and interest objects, so a cached user does not
   * pull its whole network into the file. readObject must read these fields back in this same
   * order.
   */
  private void writeObject(ObjectOutputStream out) throws IOException
  {
    out.writeObject(username);
    out.writeObject(homepage);
    out.writeObject(aimID);
    out.writeObject(yahooID);
    out.writeObject(msnID);
    out.writeObject(icqID);
    out.writeObject(birthdate);
    out.writeObject(iconStr);
    out.writeObject(interestNames);
    out.writeObject(friendNames);
    out.writeObject(icon);
    out.writeBoolean(isCommunity);
  }

  /**
   * Deserialization does not run this class's field initializers, so fields not read here stay
   * null or zero. initialize only copies values out of the result.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    username = (String) in.readObject();
    homepage = (String) in.readObject();
    aimID = (String) in.readObject();
    yahooID = (String) in.readObject();
    msnID = (String) in.readObject();
    icqID = (String) in.readObject();
    birthdate = (String) in.readObject();
    iconStr = (String) in.readObject();
    interestNames = (ArrayList) in.readObject();
    friendNames = (ArrayList) in.readObject();
    icon = (ImageIcon) in.readObject();
    isCommunity = in.readBoolean();
  }

  /**
   * Counts matching pairs by username with nested loops, so duplicates count once per pair. For
   * example, a friend listed twice in u1 and once in u2 adds 2.
   */
  public static int commonFriendCount(LJUser u1, LJUser u2)
  {
    int result = 0;

    for (Iterator iter1 = u1.friends.iterator(); iter1.hasNext();)
    {
      LJUser u1f = (LJUser) iter1.next();

      for (Iterator iter2 = u2.friends.iterator(); iter2.hasNext();)
      {
        LJUser u2f = (LJUser) iter2.next();

        if (u1f.equals(u2f))
        {
          result++;
        }
      }
    }

    return result;
  }

  public static final int NORMAL = 0;
  public static final int FADED = 1;
  public static final int FOCUSED = 2;

  public float x = 0;
  public float y = 0;

  public float scale = 100;
  public float oldScale = 0;

  public float theta = 0;
  public float thetaSpread = 0;
  public int ring = 0;
  public float r = 0;

  public float connectionX = 0;
  public float connectionY = 0;

  /**
   * The count of enabled interests shared with the user last passed to setHalo.
   */
  public int haloSize = 0;

  public int status = NORMAL;

  /**
   * An inner class, so every statement writes to the enclosing LJUser. ARP calls the ALiteral
   * overload for literal objects and the AResource overload for resource objects.
   */
  public class FoafParserHandler implements ARPEventHandler
  {
    HashMap map = new HashMap();

    public void statement(AResource subject, AResource property, ALiteral object)
    {
      // Each literal property sets its field directly, and a later statement for the same property
      // overwrites an earlier one.
      if (property.toString().equals("http://xmlns.com/foaf/0.1/dateOfBirth"))
      {
        birthdate = object.toString();
      }
      else if (property.toString().equals("http://xmlns.com/foaf/0.1/aimChatID"))
      {
        aimID = object.toString();
      }
      else if (property.toString().equals("http://xmlns.com/foaf/0.1/yahooChatID"))
      {
        yahooID = object.toString();
      }
      else if (property.toString().equals("http://xmlns.com/foaf/0.1/msnChatID"))
      {
        msnID = object.toString();
      }
      else if (property.toString().equals("http://xmlns.com/foaf/0.1/icqChatID"))
      {
        icqID = object.toString();
      }
      else if (property.toString().equals("http://xmlns.com/foaf/0.1/nick"))
      {
        // Every foaf:nick other than the user's own is taken as a friend, with this user as its
        // parent.
        if (!object.toString().equals(username))
        {
          friends.add(LJUser.addUser(object.toString(), LJUser.this));
        }
      }
      else if (subject.toString().indexOf("_") == 0)
      {
        if (property.toString().equals("http://xmlns.com/foaf/0.1/mbox_sha1sum"))
        {

        }
        else
        {
          String interestName = object.toString();
          interests.add(LJInterest.addInterest(interestName, LJUser.this));
        }
      }
    }

    public void statement(AResource subject, AResource property, AResource object)
    {
      // A foaf:Group object marks the account as a community, and initialize then drops it.
      if (object.toString().equals("http://xmlns.com/foaf/0.1/Group"))
      {
        isCommunity = true;
        return;
      }

      if (property.toString().equals("http://xmlns.com/foaf/0.1/homepage"))
      {
        homepage = object.toString();
      }

      if (property.toString().equals("http://xmlns.com/foaf/0.1/interest"))
      {
        String objectString = object.toString();
        String interestName;

        // The interest name follows the 18-character marker interests.bml?int=, with + standing
        // for a space; ...interests.bml?int=rock+climbing gives "rock climbing".
        if (objectString.indexOf("interests.bml?int=") != -1)
        {
          interestName = objectString.substring(objectString.indexOf("interests.bml?int=") + 18);
          interestName = interestName.replace('+', ' ');
        }
        else
        {
          interestName = objectString;
        }

        interests.add(LJInterest.addInterest(interestName, LJUser.this));
      }
    }

    public void endPrefixMapping(String prefix)
    {
    }

    public void startPrefixMapping(String prefix, String uri)
    {
    }

    /**
     * These last callbacks do nothing beyond printing trace lines.
     */
    public boolean discardNodesWithNodeID()
    {
      System.out.println("discardNodesWithNodeID called");
      return false;
    }

    public void endBNodeScope(AResource node)
    {
      System.out.println("endBNodeScope, called with " + node.toString() + " - " + node.getURI());
    }

    public void endRDF()
    {
      System.out.println("rdf ended");
    }

    public void startRDF()
    {
      System.out.println("rdf started");
    }

  }

}
