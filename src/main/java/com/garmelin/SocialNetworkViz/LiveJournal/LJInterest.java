package com.garmelin.SocialNetworkViz.LiveJournal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/*

 The interest class is now merely a way for LJUser's to reference
 interests. When a new interest object is created, it should be quickly 
 passed to an LJUser object as it is not a stand alone object.
 
 The static variable "interests" should contain all known interest objects
 
*/
public class LJInterest {
  /* ********** static variables ************* */
  
  public static ArrayList interests = new ArrayList(); // a list of all interest objects
  public static ArrayList enabledInterests = new ArrayList();
  public static ArrayList currentUsers = new ArrayList();
  
  /* ******************************************** */
  
  public ArrayList users = new ArrayList();  
  public String name = "";
  private int tempCount = 0;
  public boolean enabled = true;
  
  /**
   * Counts pairs by equals, so a user listed twice in either list is counted twice.
   */
  public int numMatches(ArrayList otherUsers) {
    int result=0;
    
    for(Iterator i=users.iterator(); i.hasNext();) {
      LJUser u = (LJUser)i.next();
    
      for(Iterator j=otherUsers.iterator(); j.hasNext();) {
        LJUser u2 = (LJUser)j.next();
        
        if(u2.equals(u)) result++;
      }
    }
    
    return result;
  }
  
  /**
   * Private so interests are only made through addInterest, which keeps names unique in the
   * registry.
   */
  private LJInterest(String interest, LJUser user) {
    name = interest;
    users.add(user);
  }

  
  /*
   if interest exists, user is added to that interest's list of user's
   if interest does not already exist, it is created
  */
  public static LJInterest addInterest(String interest, LJUser user) {
    
    // Linear search by exact name; a user can be added twice to the same interest if called twice.
    for(Iterator current = interests.iterator(); current.hasNext() ;) {
      LJInterest currentInterest = (LJInterest)current.next();
      
      if(currentInterest.name.equals(interest)) {
        currentInterest.users.add(user);
        return currentInterest;
      }
    }
    
    LJInterest newInterest = new LJInterest(interest, user);  
    interests.add(newInterest);
    
    return newInterest;
  }
  
  /*
  Returns a list of all the interest objects that appear in the passed array of users.
 */
  public static ArrayList getNetworkInterests(ArrayList users) {
    ArrayList result = new ArrayList();
    
    /*
    For every user, we look at his/her list of interests
    If not on results list, we add it and set tempcount to 0 (to show that this is their first appearance)
    else, if it appears in results list, we just increment the tempCount
    */
    
    for(Iterator i=users.iterator(); i.hasNext();) {
      LJUser u = (LJUser)i.next();
      
      for(Iterator j = u.interests.iterator(); j.hasNext();) {
        LJInterest interest = (LJInterest)j.next();
        
        if(!result.contains(interest)){
          // tempCount is shared state, reset on first sight; with three users sharing an interest
          // it ends at 2.
          interest.tempCount = 0;
          result.add(interest);
        } else {
          interest.tempCount++;
        }
        
      }
      
    }
    
    // sort the list such that interests that showed up the most time will be first 
    Collections.sort(result,   new Comparator() {public int compare(Object i1, Object i2) {return ((LJInterest)i2).tempCount - ((LJInterest)i1).tempCount;}});  


    // I want top level interests to only show if they are enabled and if they are common among at least two members of the group
    Iterator i = result.iterator();
    ArrayList finalResult = new ArrayList();
    while(i.hasNext()){
      LJInterest interest = (LJInterest)i.next();
      // Only works because of the descending sort; a count of 0 means just one user has it.
      if(interest.tempCount <= 0) break; // results are sorted by count, so once we hit one that appears only once we're done
      if(interest.enabled) finalResult.add(interest);
    }

    return finalResult;
  }

  /*
   for the "filters" list, for every element, look at all existing interests
   if interest matches filter, set enabled to true else set enabled = false
   example: if filters = { "poker" }
    all interests that have "poker" in their names will be enabled
    all other interest will be disabled
    
   if filters is length 0, everything is enabled
  */
  public static void filter(ArrayList filters) {
      
    /*
      traverse entire list of interests. 
      
      for each element, iterate through filters list to see if filter matches
      we just use indexOf rather than .equals or .startsWith
      
    */
    for(Iterator i=interests.iterator(); i.hasNext(); ) {
      LJInterest interest = (LJInterest)i.next();

      // An empty filter list enables every interest and leaves interestsEnabled untouched.
      if(filters.size()==0) {
        interest.enabled = true;
      } else {
        
        for(Iterator j = filters.iterator(); j.hasNext();) {
          String filter = (String)j.next(); 
          
          // Substring match, so filter "ok" also enables "poker".
          if(interest.name.indexOf(filter) != -1) {
            interest.enabled = true;
            break;
          } else {
            interest.enabled = false;
          }
        }
      
        // Each disabled interest lowers the count of every holder, so repeated calls keep lowering
        // it.
        if(interest.enabled == false) {
          for(Iterator k = interest.users.iterator(); k.hasNext(); ) {
            LJUser user = (LJUser)k.next();
            user.interestsEnabled--;
          }
        } 
      }
    }
  }
}
