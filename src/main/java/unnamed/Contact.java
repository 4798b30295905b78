package unnamed;

/**
 * One row of the contact list: a group (type 0), a contact (type 1) or the row that opens the
 * chat rooms (type 3). Statuses are 1 online, 3 busy, 4 away and 99 offline; a service the
 * contact has no name on stays 99. id is -1 for a contact that is not on the server's list.
 */
public final class Contact
{
  /**
   * The service numbers packet 402 writes into attribute 69, in the order own network, MSN, Yahoo!,
   * AIM. They are the protocol ids openChat takes.
   */
  public static final int PROTOCOL_OWN = 1;
  public static final int PROTOCOL_MSN = 4;
  public static final int PROTOCOL_YAHOO = 6;
  public static final int PROTOCOL_AIM = 5;
  
  public int type;
  public int id = -1;
  public int groupId;
  public String groupName;
  public int memberCount;
  public boolean collapsed;
  /**
   * The best of the service statuses (lowest code), or the status given to the constructor.
   */
  public int status;
  public String displayName;
  public String mobileNumber;
  public String username;
  public int userStatus = 99;
  public String msnName;
  public int msnStatus = 99;
  public String yahooId;
  public int yahooStatus = 99;
  public String aimName;
  public int aimStatus = 99;
  
  /**
   * A group from packet 401. The group id is both id and groupId.
   */
  public Contact(String groupName, int groupId, boolean collapsed, int memberCount)
  {
    this.groupName = groupName;
    this.id = groupId;
    this.groupId = groupId;
    this.collapsed = collapsed;
    this.memberCount = memberCount;
  }
  
  /**
   * A contact. Packet 402 passes a null name and status 99, then fills the rest through
   * setAttribute. The service type and the last argument are not kept.
   */
  public Contact(String displayName, int status, int imType, int unused)
  {
    type = 1;
    this.displayName = displayName;
    this.status = status;
  }
  
  /**
   * Can a chat be opened now: the own network name, or a name on an enabled IM, is not offline.
   */
  public final boolean isOnline()
  {
    return ((username != null) && (userStatus != 99)) || 
      ((MainCanvas.msnEnabled) && (msnName != null) && (msnStatus != 99)) || 
      ((MainCanvas.yahooEnabled) && (yahooId != null) && (yahooStatus != 99)) || 
      ((MainCanvas.aimEnabled) && (aimName != null) && (aimStatus != 99));
  }
  
  /**
   * Keys as packet 402 fills them: 53 id, 54 group id, 4 display name, 1 mobile number, 57/58
   * own network name and status, 59/60 MSN, 75/76 Yahoo!, 77/78 AIM. Numbers come as decimal text.
   * Other keys (69, the first service's type) are ignored.
   */
  public final void setAttribute(int key, String value)
  {
    switch (key)
    {
    case 1: 
      mobileNumber = value;
      break;
    case 4: 
      displayName = value;
      break;
    case 53: 
      id = Integer.parseInt(value);
      break;
    case 54: 
      groupId = Integer.parseInt(value);
      break;
    case 57: 
      username = value;
      break;
    case 58: 
      userStatus = Integer.parseInt(value);
      break;
    case 59: 
      msnName = value;
      break;
    case 60: 
      msnStatus = Integer.parseInt(value);
      break;
    case 75: 
      yahooId = value;
      break;
    case 76: 
      yahooStatus = Integer.parseInt(value);
      break;
    case 77: 
      aimName = value;
      break;
    case 78: 
      aimStatus = Integer.parseInt(value);
    }
    if ((key == 58) || (key == 60) || (key == 76) || (key == 78)) {
      updateStatus();
    }
  }
  
  /**
   * Lowest code wins: any 1 gives online, then busy 3, then away 4, else 99.
   */
  final void updateStatus()
  {
    status = Math.min(Math.min(userStatus, msnStatus), Math.min(yahooStatus, aimStatus));
  }
}
