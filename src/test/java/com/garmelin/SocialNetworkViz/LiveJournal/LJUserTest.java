/*
 * Tests LJUser and LJInterest against FOAF files that TestData writes under bin/data. It covers
 * parsing friends and interests, the serialized cache under bin/data/serialized, refusing
 * communities, bad names and cut-off downloads, and keeping one object per name. It also covers
 * interest filtering, halos and counts. setUp resets the files and the static allUsers and
 * interests lists before each test, since every test adds to them.
 */
package com.garmelin.SocialNetworkViz.LiveJournal;

import static com.garmelin.SocialNetworkViz.LiveJournal.TestData.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class LJUserTest
{
  @Before
  public void setUp() throws Exception
  {
    TestData.clean();
  }

  @Test
  public void readsFoafThenTheCacheAndRefusesCommunities() throws Exception
  {
    TestData.foaf("alice", "Person", "bob club", "rock+climbing chess");
    TestData.foaf("club", "Group", "alice", "chess");
    LJUser alice = LJUser.addUser("alice", null);

    // Friends and interests come out in FOAF order, and the "+" in rock+climbing becomes a space.
    assertTrue(alice.initialize());
    assertEquals(Arrays.asList("bob", "club"), names(alice.friends));
    assertEquals(Arrays.asList("rock climbing", "chess"), names(alice.interests));
    // A Group FOAF makes initialize return false and takes club off allUsers.
    assertFalse(LJUser.addUser("club", alice).initialize());
    assertNull(TestData.user("club"));
    // A successful read also writes the user to the cache, in a folder named by the user's first
    // letter.
    assertTrue(new File("bin/data/serialized/a/alice.obj").exists());

    // With the FOAF gone and the static lists reset, the second read can only come from the cache,
    // and it must register the cached user on each interest again.
    new File("bin/data/a/alice-foaf").delete();
    LJUser.allUsers = new ArrayList();
    LJInterest.interests.clear();
    LJUser cached = LJUser.addUser("alice", null);

    assertTrue(cached.initialize());
    assertEquals(Arrays.asList("bob", "club"), names(cached.friends));
    assertEquals(Arrays.asList("rock climbing", "chess"), names(LJInterest.interests));
    assertSame(cached, ((LJInterest) cached.interests.get(0)).users.get(0));
  }

  @Test
  public void loadsTheIconItNames() throws Exception
  {
    TestData.foaf("alice", "Person", "", "");
    LJUser alice = LJUser.addUser("alice", null);
    alice.initialize();

    assertTrue(alice.loadIcon());
    assertEquals(48, alice.icon.getIconWidth());
  }

  @Test
  public void refusesPathsOutsideDataAndMissingFoaf()
  {
    assertFalse(LJUser.addUser("../x", null).initialize());
    assertFalse(LJUser.addUser("nobody", null).initialize());
    assertFalse(new File("bin/data/n/nobody-foaf").exists());
  }

  @Test
  public void aFoafCutOffMidwayIsNotKept() throws Exception
  {
    // Port 0 picks a free port, which is then handed to the program through http.proxyPort.
    final ServerSocket server = new ServerSocket(0);
    // Acts as the proxy: promises 1000 bytes of FOAF, sends a few and hangs up.
    new Thread()
    {
      public void run()
      {
        try
        {
          Socket socket = server.accept();
          // Reads the request before replying, so the client has finished sending.
          socket.getInputStream().read(new byte[4096]);
          OutputStream out = socket.getOutputStream();
          out.write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n<rdf:RDF>\n<foaf:Person>\n".getBytes());
          socket.close();
        }
        catch (Exception e)
        {
        }
      }
    }.start();
    System.setProperty("http.proxyPort", "" + server.getLocalPort());

    try
    {
      // The body ends after a few of the 1000 promised bytes, so initialize fails and leaves no
      // partial FOAF for a later read.
      assertFalse(LJUser.addUser("alice", null).initialize());
      assertFalse(new File("bin/data/a/alice-foaf").exists());
    }
    finally
    {
      System.setProperty("http.proxyPort", "9");
      server.close();
    }
  }

  @Test
  public void keepsOneUserPerNameAndRegistersCopiesOnInterests()
  {
    LJUser bob = LJUser.addUser("bob", null);
    // addUser returns the existing object for a name already in allUsers.
    assertSame(bob, LJUser.addUser("bob", null));

    bob.interests.add(LJInterest.addInterest("chess", bob));
    // The copying constructor adds the copy to each of bob's interests, giving chess two users.
    new LJUser(bob, null);
    assertEquals(2, ((LJInterest) bob.interests.get(0)).users.size());
  }

  private LJUser user(String name, String interests)
  {
    LJUser u = LJUser.addUser(name, null);
    String[] parts = interests.split(" ");

    for (int i = 0; i < parts.length; i++)
    {
      u.interests.add(LJInterest.addInterest(parts[i], u));
    }

    // All interests start enabled, as after an empty filter.
    u.interestsEnabled = u.interests.size();
    return u;
  }

  @Test
  public void filtersCountsAndHalos()
  {
    LJUser u1 = user("u1", "jazz chess poker");
    LJUser u2 = user("u2", "chess jazz");
    LJUser u3 = user("u3", "chess");
    ArrayList all = new ArrayList(Arrays.asList(u1, u2, u3));

    // poker belongs to u1 alone and is left out; chess has 3 users and jazz 2.
    ArrayList common = LJInterest.getNetworkInterests(all);
    assertEquals(Arrays.asList("chess", "jazz"), names(common));
    assertEquals(3, ((LJInterest) common.get(0)).numMatches(all));

    // "ok" matches inside poker, so u1 keeps one interest, u2 and u3 keep none, and no interest is
    // shared any more.
    LJInterest.filter(new ArrayList(Arrays.asList("ok")));
    assertEquals(1, u1.interestsEnabled);
    assertEquals(0, u3.interestsEnabled);
    assertEquals(0, LJInterest.getNetworkInterests(all).size());
    // u2 has nothing enabled, so it shares nothing with u1.
    u2.setHalo(u1);
    assertEquals(0, u2.haloSize);

    LJInterest.filter(new ArrayList());
    u2.setHalo(u1);
    assertEquals(2, u2.haloSize);
    assertEquals(Arrays.asList("chess", "jazz"), names(u2.currentCommonInterests));
    u2.setHalo(null);
    assertEquals(0, u2.haloSize);
    assertNull(u2.currentCommonInterests);

    u1.friends.add(u2);
    u1.friends.add(u3);
    u2.friends.add(u3);
    // u1 and u2 both list u3, so they have one common friend.
    assertEquals(1, LJUser.commonFriendCount(u1, u2));
  }
}
