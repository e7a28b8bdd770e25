/*
 * Orders users by agglomerative clustering: every user starts as a one-member cluster, and each
 * round finds the highest-scoring pair of clusters and replaces it with the pair's concatenation.
 * Rounds repeat until a single cluster holds everyone, and its member order is the result. A merge
 * tries both concatenation orders and keeps the one whose friends sit closer together. Scoring
 * reads the static currentUsers list, which sortUserListOptimally sets on entry, so cluster scores
 * depend on that call having run first.
 */
package com.garmelin.SocialNetworkViz.LiveJournal.sort;

import com.garmelin.SocialNetworkViz.LiveJournal.LJUser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class LJBottomUpClusterSort extends LJFriendSort {
  /**
   * Read by every UserCluster's mergability call: only friends inside this list are counted, and
   * its size scales the penalty for uncommon friends.
   */
  private static ArrayList currentUsers = null;
  /**
   * @see com.garmelin.SocialNetworkViz.LiveJournal.sort.LJFriendSort#sortUserListOptimally(java.util.ArrayList)
   */
  public ArrayList sortUserListOptimally(ArrayList users) {
    currentUsers = users;
    //load up user clusters with each user
    LinkedList clusters = new LinkedList();
    // Each user starts in its own one-member cluster; an empty list leaves no cluster and comes
    // back empty.
    Iterator userIterator = users.iterator();
    while (userIterator.hasNext()) {
      LinkedList userList = new LinkedList();
      userList.add(userIterator.next());
      UserCluster uc = new UserCluster(userList);
      clusters.add(uc);
    }
    
    // Each round scores every ordered pair of clusters, O(n²) mergability calls, and reduces the
    // cluster count by one. Because the test is strict, a pair that only ties the current best
    // does not replace it.
    while(clusters.size() > 1) { 
      UserCluster mostMergable1 = (UserCluster)clusters.get(0); 
      UserCluster mostMergable2 = (UserCluster)clusters.get(1); 
      int maxMergability = mostMergable1.mergability(mostMergable2); 
      int j = 0;

      //find the two best (most mergable) clusters
      for (int i=0; i<clusters.size(); i++) { 
        UserCluster c1 = (UserCluster) clusters.get(i); 
        for (j = 0; j<clusters.size(); j++) {
          UserCluster c2 = (UserCluster) clusters.get(j); 
          if (i != j) {
            int currentMergability = mergability(c1, c2);
            if (currentMergability > maxMergability) {
	      mostMergable1 = c1;
	      mostMergable2 = c2;
	      maxMergability = currentMergability;
            }
          }
        }
      }

      UserCluster merger = merge(mostMergable1, mostMergable2);
      // remove matches by equals, and UserCluster does not override it, so these calls remove the
      // exact cluster objects chosen above.
      clusters.remove(mostMergable1);
      clusters.remove(mostMergable2);
      clusters.add(merger);
    }
    // The list is empty here only when the input was empty; otherwise exactly one cluster remains.
    if (clusters.isEmpty())
      return new ArrayList();
    LinkedList solution = ((UserCluster)clusters.get(0)).users;
    ArrayList result = new ArrayList();
    result.addAll(solution);
    return result;
  }
  
  private int mergability(UserCluster c1, UserCluster c2) {
    return c1.mergability(c2);
  }
  
  /**
   * Builds c1+c2 and c2+c1 as new clusters and leaves the inputs unchanged. Example: if c1 = [A],
   * c2 = [B, C] and only A lists C as a friend, [A,B,C] scores 2 and [B,C,A] scores 1, so [B,C,A]
   * wins. Ties return c2+c1.
   */
  private UserCluster merge(UserCluster c1, UserCluster c2) {
    //return the best solution
    UserCluster s1 = new UserCluster(c1);
    UserCluster s2 = new UserCluster(c2);
    s1.users.addAll(c2.users);
    s2.users.addAll(c1.users);

    if (s1.totalFriendSeparations() < s2.totalFriendSeparations()) {
      return s1;
    } else { 
      return s2;
    }
  }

  private class UserCluster {
    LinkedList users = new LinkedList();

    public UserCluster(LinkedList users) {
      this.users = users;
    }
    
    public UserCluster(UserCluster other) {
      users = new LinkedList(other.users);
    }

    /**
     * Sums the position gap between each member and each of their friends found in the cluster, so
     * a lower sum means friends sit nearer. A mutual friendship is counted from both sides.
     */
    public int totalFriendSeparations() {
      int result = 0;
      Iterator i = users.iterator();
      int loop = 0;
      while (i.hasNext()) {
        Iterator j = ((LJUser)i.next()).friends.iterator();
        while (j.hasNext()) {
          int index = users.indexOf(j.next());
          if (index != -1)
            result += Math.abs(loop - index);
        }
        loop++;
      }
      return result;
    }

    /**
     * For every cross pair (u1, u2), counts mutual friendships (weighted 2) and one-way
     * friendships (weighted 1). Among each side's friends that are also in currentUsers, pairs
     * with the same username count as common and pairs with different usernames count as uncommon.
     */
    public int mergability(UserCluster other) {
      //pick the user clusters that are closest to each other
      int memberFriends = 0;
      int onewayMemberFriends = 0;
      int commonFriends = 0;
      int uncommonFriends = 0;
      
      Iterator iterator1 = users.iterator();
      while (iterator1.hasNext()) {
        LJUser u1 = (LJUser)iterator1.next();

        Iterator iterator2 = other.users.iterator();
        while (iterator2.hasNext()) {
          LJUser u2 = (LJUser)iterator2.next();
          
          if (u1.friends.contains(u2)) {
            if (u2.friends.contains(u1))
              memberFriends++;
            else 
              onewayMemberFriends++;
          } else {
            if (u2.friends.contains(u1))
              onewayMemberFriends++;
          }

          Iterator friendIterator1 = u1.friends.iterator();
          while (friendIterator1.hasNext()) {
            LJUser f1 = (LJUser)friendIterator1.next();
            if (currentUsers.contains(f1)) {
              Iterator frienditerator2 = u2.friends.iterator();
              while (frienditerator2.hasNext()) {
                LJUser f2 = (LJUser)frienditerator2.next();
                if (currentUsers.contains(f2)) {
                  if (f1.username.equals(f2.username)) { 
                    commonFriends++;
                  } else { 
                    uncommonFriends++;
                  }
                }
              }
            }
          }
        }
      }

      // The uncommon count is divided by the user count using integer division, so it subtracts
      // nothing until it reaches that count. Example: 10 users, 1 mutual pair, 3 common and 25
      // uncommon give 2+0+3-2 = 3.
      int mergability = 2*memberFriends + onewayMemberFriends + commonFriends - (uncommonFriends/currentUsers.size());
      
      return mergability;
    }

    /**
     * Appends each username with a trailing comma, then swaps the last character for a closing
     * bracket.
     */
    public String toString() {
      StringBuffer buffer = new StringBuffer("[");
      Iterator i = users.iterator();
      while (i.hasNext()) {
         buffer.append(((LJUser)i.next()).username + ",");
      }
      buffer.replace(buffer.length()-1, buffer.length(), "]");
      return buffer.toString();
    }
  }
}
