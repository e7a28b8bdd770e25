/*
 * Base class for friend-ordering strategies: subclasses supply sortUserListOptimally, while
 * sortUserList gives a greedy ordering built from a pairwise common-friend matrix. The greedy path
 * first fills that matrix and a username-to-row map. It then picks a well-connected starting user
 * and repeatedly appends the remaining user most tied to the last one chosen. retrieveSort and
 * saveSort store an ordering as one username per line, in a file named after the user under
 * bin/data/sorts.
 */
package com.garmelin.SocialNetworkViz.LiveJournal.sort;

import com.garmelin.SocialNetworkViz.LiveJournal.LJUser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public abstract class LJFriendSort {
  public abstract ArrayList sortUserListOptimally(ArrayList seed);

  /**
   * Lists with fewer than two entries come back as the same object. Otherwise
   * generateBestGuessSort consumes the input list and leaves it empty.
   */
  public ArrayList sortUserList(ArrayList users) {
    if (users.size() < 2)
      return users;
    
    HashMap userIndexes = new HashMap();

    int [][] connections = new int[users.size()][users.size()];
    calculateConnections(users, connections, userIndexes);

    return generateBestGuessSort(users, connections, userIndexes);
  }

  private void calculateConnections(ArrayList users, int[][] connections, HashMap userIndexes) {
    int i = 0;
    int j = 0;
    Iterator iIterator = users.iterator();
    while (iIterator.hasNext()) {
      LJUser u = (LJUser)iIterator.next();

      Iterator jIterator = users.iterator();
      while (jIterator.hasNext()) {
        LJUser friend = (LJUser)jIterator.next();

        // Diagonal entries compare each user with themself.
        connections[i][j] = LJUser.commonFriendCount(u, friend);
        j++;
      }
      j=0;
      // Rows are keyed by username, so users sharing a username would all map to the last one's
      // row.
      userIndexes.put(u.username, new Integer(i));
      i++;
    }
  }

  private ArrayList generateBestGuessSort(ArrayList users, int [][]connections, HashMap userIndexes) {
    ArrayList result = new ArrayList();
    LJUser prev = null;
    LJUser next = null;
    // Each pass removes the chosen user from users and appends it to result, so the loop runs once
    // per user.
    while (users.size() > 0) {
      if (prev == null) {
        Iterator iter = users.iterator();
        next = (LJUser)iter.next();
        while (iter.hasNext()) {
          LJUser u = (LJUser)iter.next();
          int index1 = ((Integer)userIndexes.get(next.username)).intValue();
          int index2 = ((Integer)userIndexes.get(u.username)).intValue();
          int count1=0;
          int count2=0;
          // This branch runs only on the first pass, while users is still full size, so the sum
          // covers the whole row. The user with the largest total wins, and ties keep the earlier
          // user.
          for (int i=0; i<users.size(); i++) {
            count1 += connections[index1][i];
            count2 += connections[index2][i];
          }

          if (count2 > count1) {
            next = u;
          }
        }
      } else {
        Iterator iter = users.iterator();
        next = (LJUser)iter.next(); 
        int prevIndex = ((Integer) userIndexes.get(prev.username)).intValue();
        while (iter.hasNext()) {
          LJUser u = (LJUser)iter.next();
          int index1 = ((Integer)userIndexes.get(next.username)).intValue();
          int index2 = ((Integer)userIndexes.get(u.username)).intValue();

          int count1 = connections[index1][prevIndex];
          int count2 = connections[index2][prevIndex];
          
          int friendBonus1 = 2*((next.friends.contains(prev)) ? 1 : 0);
          int friendBonus2 = 2*((u.friends.contains(prev)) ? 1 : 0);
                      
          // Later picks score a candidate as its common friends with prev, plus 2 if it lists prev
          // as a friend, divided by its friend count plus one; e.g. 3 common, a friend of prev and
          // 9 friends give 5/10 = 0.5.
          if (((double)(count2+friendBonus2)/(u.friends.size()+1)) >
              ((double)(count1+friendBonus1)/(next.friends.size()+1))) 
          {
            next = u;
          }
        }
      }
      prev = next;
      users.remove(next);
      result.add(next);
    }    
    return result;
  }

  /**
   * Returns null when no file exists or reading fails. Otherwise keeps the file's line order,
   * drops names with no matching friend, and adds every friend whose username matches a line.
   */
  public ArrayList retrieveSort(String username, ArrayList friends) {
    File f=new File("bin" + File.separator + "data" + File.separator + "sorts" + File.separator + username);
    if (f.exists()) {
      ArrayList strings = new ArrayList();
      try {
        BufferedReader reader = new BufferedReader(new FileReader(f));
        String line = "";      
        while ((line = reader.readLine()) != null)
          strings.add(line);
        reader.close();
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }
      
      ArrayList result = new ArrayList();
      Iterator i = strings.iterator();
      while (i.hasNext()) {
        Iterator j = friends.iterator();
        String name = (String)i.next();
        while (j.hasNext()) {
          LJUser friend = (LJUser)j.next();
          if (friend.username.equals(name))
            result.add(friend);
        }
      }
      
      return result;
    } else
      return null;
  }
  
  /**
   * Writes only when no file exists yet, so the first stored order is kept. Write failures are
   * printed and otherwise ignored.
   */
  public void saveSort(String username, ArrayList sortedFriends) {
    File f=new File("bin" + File.separator + "data" + File.separator + "sorts" + File.separator + username);
    if (f.exists())
      return;
    
    try {
      BufferedWriter writer = new BufferedWriter(new FileWriter(f));
      Iterator i = sortedFriends.iterator();
      while (i.hasNext()) {
        writer.write(((LJUser)i.next()).username + "\n");
      }
      writer.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

}
