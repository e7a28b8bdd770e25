/*
 * Checks LJBottomUpClusterSort and LJGeneticSort on six users who form two friend clusters. Each
 * ordering must return every user exactly once, and the bottom-up optimal ordering must put one
 * cluster in adjacent slots. saveSort followed by retrieveSort must give back a stored order under
 * a user name.
 */
package com.garmelin.SocialNetworkViz.LiveJournal.sort;

import static com.garmelin.SocialNetworkViz.LiveJournal.TestData.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garmelin.SocialNetworkViz.LiveJournal.LJUser;
import com.garmelin.SocialNetworkViz.LiveJournal.TestData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

public class SortTest
{
  private ArrayList users = new ArrayList();

  @Before
  public void setUp() throws Exception
  {
    TestData.clean();
    // Two clusters of mutual friends, a-b-c and d-e-f, given interleaved.
    String[] order = {"a", "d", "b", "e", "c", "f"};

    for (int i = 0; i < order.length; i++)
    {
      users.add(LJUser.addUser(order[i], null));
    }

    for (int i = 0; i < order.length; i++)
    {
      for (int j = 0; j < order.length; j++)
      {
        // Same parity of index links a, b, c (indices 0, 2, 4) and d, e, f (1, 3, 5), each to the
        // other two of its cluster.
        if (i != j && i % 2 == j % 2)
        {
          ((LJUser) users.get(i)).friends.add(users.get(j));
        }
      }
    }
  }

  private void assertEveryUserOnce(ArrayList sorted)
  {
    ArrayList result = names(sorted);
    Collections.sort(result);
    assertEquals(Arrays.asList("a", "b", "c", "d", "e", "f"), result);
  }

  @Test
  public void orderingsKeepEveryUserAndClusterMutualFriends()
  {
    assertEveryUserOnce(new LJBottomUpClusterSort().sortUserList(new ArrayList(users)));
    assertEveryUserOnce(LJGeneticSort.getInstance().sortUserListOptimally(new ArrayList(users)));

    ArrayList optimal = new LJBottomUpClusterSort().sortUserListOptimally(new ArrayList(users));
    assertEveryUserOnce(optimal);
    ArrayList sorted = names(optimal);
    int a = sorted.indexOf("a");
    int b = sorted.indexOf("b");
    int c = sorted.indexOf("c");
    // If a, b and c are adjacent, their indices span exactly 2, as in 3, 4, 5.
    assertEquals(2, Math.max(a, Math.max(b, c)) - Math.min(a, Math.min(b, c)));
  }

  @Test
  public void savedSortIsReadBack()
  {
    LJFriendSort sorter = LJGeneticSort.getInstance();
    sorter.saveSort("alice", new ArrayList(users.subList(0, 3)));

    // The saved names come back as the matching objects from users, in saved order; a name with no
    // saved sort gives null.
    assertEquals(Arrays.asList("a", "d", "b"), names(sorter.retrieveSort("alice", users)));
    assertNull(sorter.retrieveSort("nobody", users));
  }
}
