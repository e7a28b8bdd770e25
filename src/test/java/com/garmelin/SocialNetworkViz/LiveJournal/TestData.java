package com.garmelin.SocialNetworkViz.LiveJournal;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Lays out bin/data in the tests' working folder: the shipped resources, and FOAF files written by
 * the tests. The first call of a run wipes what an earlier run left.
 */
public class TestData
{
  /**
   * Static, so only the first clean of the JVM run removes folders.
   */
  private static boolean wiped = false;

  public static void clean() throws IOException
  {
    File data = new File("bin" + File.separator + "data");
    // Folders go only before LJUser has made its cache folders in this run.
    delete(new File("bin"), !wiped);
    wiped = true;

    String[] resources = {"default-image.gif", "dummy.jpg", "fonts" + File.separator + "Meta.vlw.gz"};

    for (int i = 0; i < resources.length; i++)
    {
      File target = new File(data, resources[i]);
      target.getParentFile().mkdirs();
      // project.root must name a folder other than the working one, whose bin was just wiped.
      Files.copy(new File(System.getProperty("project.root"), "bin" + File.separator + "data" + File.separator + resources[i]).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    // Empties the static registries so each test starts with no users or interests.
    LJUser.allUsers = new ArrayList();
    LJInterest.interests.clear();
  }

  private static void delete(File file, boolean folders)
  {
    File[] children = file.listFiles();

    // listFiles gives null for a plain file or a missing one, which ends the walk there.
    for (int i = 0; children != null && i < children.length; i++)
    {
      // Children go first, since File.delete refuses a folder that still holds anything.
      delete(children[i], folders);
    }

    // Plain files always go; folders only when asked.
    if (folders || file.isFile())
    {
      file.delete();
    }
  }

  /**
   * Writes the FOAF file of a user (type Person) or community (type Group), and an icon so that
   * no RSS is fetched. Interests are space separated, with "+" for a space inside one.
   */
  public static void foaf(String user, String type, String friends, String interests) throws IOException
  {
    // Files go under the name's first letter, so an empty name throws.
    String folder = "bin" + File.separator + "data" + File.separator + user.substring(0, 1) + File.separator;
    FileWriter writer = new FileWriter(folder + user + "-foaf");
    writer.write("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:foaf=\"http://xmlns.com/foaf/0.1/\">\n<foaf:" + type + "><foaf:nick>" + user + "</foaf:nick>\n");

    for (Iterator i = words(interests).iterator(); i.hasNext();)
    {
      writer.write("<foaf:interest rdf:resource=\"http://www.livejournal.com/interests.bml?int=" + i.next() + "\"/>\n");
    }

    for (Iterator i = words(friends).iterator(); i.hasNext();)
    {
      writer.write("<foaf:knows><foaf:Person><foaf:nick>" + i.next() + "</foaf:nick></foaf:Person></foaf:knows>\n");
    }

    writer.write("</foaf:" + type + ">\n</rdf:RDF>\n");
    writer.close();
    Files.copy(new File("bin" + File.separator + "data" + File.separator + "default-image.gif").toPath(), new File(folder + user + "-icon").toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  private static ArrayList words(String s)
  {
    ArrayList result = new ArrayList();
    // An empty string splits into one empty part, dropped below, so zed gets no friends.
    String[] parts = s.trim().split(" +");

    for (int i = 0; i < parts.length; i++)
    {
      if (parts[i].length() > 0)
      {
        result.add(parts[i]);
      }
    }

    return result;
  }

  public static LJUser user(String name)
  {
    for (Iterator i = LJUser.allUsers.iterator(); i.hasNext();)
    {
      LJUser u = (LJUser) i.next();

      if (u.username.equals(name))
      {
        return u;
      }
    }

    return null;
  }

  public static ArrayList names(ArrayList list)
  {
    ArrayList result = new ArrayList();

    for (Iterator i = list.iterator(); i.hasNext();)
    {
      Object o = i.next();
      // Anything that is not an LJUser is taken as an LJInterest; other types throw.
      result.add(o instanceof LJUser ? ((LJUser) o).username : ((LJInterest) o).name);
    }

    return result;
  }
}
