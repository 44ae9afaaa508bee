/*
 * Forwards incoming mail messages to one configured address, filtered by substring patterns on the
 * sender, recipient, CC addresses, subject and body lines. processMsg lets a message through only
 * while forwarding is switched on and a destination is set. The message must match an include
 * pattern, or all include lists must be empty once load has run, and it must match no exclude
 * pattern. It may then have its attachments stripped and its From line rewritten before the mail
 * sender is called. A one-word command equal to the start/stop password toggles forwarding and
 * mails a short report back, while save and load persist the settings and the ten pattern lists
 * through ConfManager.
 */
package jp.pelnerex.mail;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class MailAgent_Forward
extends MailAgent
{
  /**
   * Include patterns for the From value. Each is a case-sensitive substring, so "example.org"
   * matches any sender containing it, and an empty string matches every non-null sender.
   */
  protected Vector needForwardFroms;
  protected Vector needForwardTos;
  protected Vector needForwardCCs;
  protected Vector needForwardSubjects;
  protected Vector needForwardBodys;
  /**
   * Exclude patterns, matched the same way as the include lists. Any hit in noForwardCheck blocks
   * forwarding even when an include list also matched.
   */
  protected Vector noForwardFroms;
  protected Vector noForwardTos;
  protected Vector noForwardCCs;
  protected Vector noForwardSubjects;
  protected Vector noForwardBodys;
  /**
   * Forward target; while it is null, processMsg drops every message.
   */
  protected String destinationAddr;
  /**
   * When non-null, replaceFromOfMsg puts this address into the From line of each forwarded
   * message.
   */
  protected String replaceFromAddr;
  protected boolean deleteAttachmentFlg;
  /**
   * Set only by load, to true when all five include lists are empty. init clears it, so before
   * load an empty configuration forwards nothing.
   */
  protected boolean forwardAllMsgFlg;
  /**
   * Single word that, sent alone as a command line, toggles forwarding; null disables commands.
   */
  protected String startStopPassword;
  /**
   * Runtime switch flipped by doStartStopCmd. save does not write it, so after init forwarding
   * always starts on.
   */
  protected boolean isForwardON;

  /**
   * Static, so it is shared by every instance; used only for informational log lines.
   */
  protected static DebugController dbg = new DebugController("MA_Forward");

  /**
   * Resets every setting to its empty default; load later overwrites these from the stored
   * configuration.
   */
  public void init(MailAgentController mac)
  {
    super.init(mac);
    needForwardFroms = new Vector();
    needForwardTos = new Vector();
    needForwardCCs = new Vector();
    needForwardSubjects = new Vector();
    needForwardBodys = new Vector();
    noForwardFroms = new Vector();
    noForwardTos = new Vector();
    noForwardCCs = new Vector();
    noForwardSubjects = new Vector();
    noForwardBodys = new Vector();
    destinationAddr = null;
    replaceFromAddr = null;
    deleteAttachmentFlg = false;
    forwardAllMsgFlg = false;
    startStopPassword = null;
    isForwardON = true;
  }

  /**
   * Accepts only a command line of exactly one token that equals the password; with no password
   * set, no line counts as a command.
   */
  public boolean isCmdMsg(String [] cmdLine)
  {
    if(startStopPassword == null){
      return false;
    }

    if(cmdLine.length == 1 && startStopPassword.equals(cmdLine[0])){
      return true;
    }

    return false;
  }

  /**
   * Checks run in order: the on/off switch, then the destination, then include and exclude
   * matching. Only a message passing all three is transformed and sent.
   */
  public void processMsg(MailMsg msg)
  {
    if(isForwardON == false){
      return;
    }

    if(destinationAddr == null){
      return; // can't forward message
    }

    // Exclusions take priority: a message matching both an include and an exclude pattern is not
    // forwarded.
    if(needForwardCheck(msg) && noForwardCheck(msg) == false){
      // first : delete attachment
      if(deleteAttachmentFlg){
	msg = deleteAttachmentFromMsg(msg);
      }

      // last : replace from
      if(replaceFromAddr != null){
	msg = replaceFromOfMsg(msg);
      }

      msg = msg.copyMsg();
      controller.mailSender.sendMsg(destinationAddr, msg);
    }
  }

  /**
   * Precondition: startStopPassword is non-null and cmdLine has at least one element, which
   * isCmdMsg guarantees for the lines it accepts.
   */
  public void processCmd(String [] cmdLine, MailMsg cmdMsg)
  {
    if(startStopPassword.equals(cmdLine[0])){
      doStartStopCmd(cmdLine, cmdMsg);
    }
  }

  /**
   * Toggles rather than sets, so one password serves both directions: with forwarding on, the
   * first command stops it and a second one restarts it. The toggle happens before the report
   * address lookup, so it takes effect even when no report can be sent.
   */
  protected void doStartStopCmd(String [] cmdLine, MailMsg cmdMsg)
  {
    boolean isStartCmd;

    if(isForwardON == true){
      // stop forwarding
      isForwardON = false;
      isStartCmd = false;
    } else {
      // start forwarding
      isForwardON = true;
      isStartCmd = true;
    }

    String reportAddr = MailAgent.getReportAddr(cmdMsg);

    if(reportAddr == null){
      return;
    }

    // make report document
    Vector report = new Vector(10, 10);
    if(isStartCmd){
      report.addElement("Subject: started forwarding");
      report.addElement("");
      report.addElement("転送を開始しました。");
    } else {
      report.addElement("Subject: stoped forwarding");
      report.addElement("");
      report.addElement("転送を停止しました。");
    }

    MailMsg reportMsg = new MailMsg();
    reportMsg.setFullBody(report);
    controller.mailSender.sendMsg(reportAddr, reportMsg);
  }

  /**
   * Returns true at the first include pattern found in From, To, any CC address, the subject or
   * any body line, checked in that order; null From, To or subject values are skipped.
   */
  protected boolean needForwardCheck(MailMsg msg)
  {
    if(forwardAllMsgFlg){
      return true;
    }

    // check from
    String fromAddr = msg.getFrom();
    if(fromAddr != null){
      String needForwardFrom;
      for(int i=0; i < needForwardFroms.size(); i++){
	needForwardFrom = (String)needForwardFroms.elementAt(i);
	if(fromAddr.indexOf(needForwardFrom) >= 0){
	  return true;
	}
      }
    }

    // check to
    String toAddr = msg.getTo();
    if(toAddr != null){
      String needForwardTo;
      for(int i=0; i < needForwardTos.size(); i++){
	needForwardTo = (String)needForwardTos.elementAt(i);
	if(toAddr.indexOf(needForwardTo) >= 0){
	  return true;
	}
      }
    }

    // check CC addresses
    Vector ccAddrs = msg.getCC();

    // Unlike From and To, the CC vector is used without a null check, so getCC must return a
    // Vector, empty when there are no CC addresses.
    if(ccAddrs.size() > 0){
      String addr;
      String needForwardCC;
      for(int j=0; j < ccAddrs.size(); j++){
	addr = (String)ccAddrs.elementAt(j);
	for(int i=0; i < needForwardCCs.size(); i++){
	  needForwardCC = (String)needForwardCCs.elementAt(i);
	  if(addr.indexOf(needForwardCC) >= 0){
	    return true;
	  }
	}
      }
    }

    // check subject
    String sbj = msg.getSubject();
    if(sbj != null){
      String needForwardSbj;
      for(int i=0; i < needForwardSubjects.size(); i++){
	needForwardSbj = (String)needForwardSubjects.elementAt(i);
	if(sbj.indexOf(needForwardSbj) >= 0){
	  return true;
	}
      }
    }

    // check body
    if(bodyCheck(msg, needForwardBodys)){
      return true;
    }

    return false;
  }

  /**
   * Uses the same field order and substring rule as needForwardCheck, but against the exclude
   * lists; no flag short-circuits this scan.
   */
  protected boolean noForwardCheck(MailMsg msg)
  {
    // check from
    String fromAddr = msg.getFrom();
    if(fromAddr != null){
      String noForwardFrom;
      for(int i=0; i < noForwardFroms.size(); i++){
	noForwardFrom = (String)noForwardFroms.elementAt(i);
	if(fromAddr.indexOf(noForwardFrom) >= 0){
	  return true;
	}
      }
    }

    // check to
    String toAddr = msg.getTo();
    if(toAddr != null){
      String noForwardTo;
      for(int i=0; i < noForwardTos.size(); i++){
	noForwardTo = (String)noForwardTos.elementAt(i);
	if(toAddr.indexOf(noForwardTo) >= 0){
	  return true;
	}
      }
    }

    // check CC addresses
    Vector ccAddrs = msg.getCC();

    if(ccAddrs.size() > 0){
      String addr;
      String noForwardCC;
      for(int j=0; j < ccAddrs.size(); j++){
	addr = (String)ccAddrs.elementAt(j);
	for(int i=0; i < noForwardCCs.size(); i++){
	  noForwardCC = (String)noForwardCCs.elementAt(i);
	  if(addr.indexOf(noForwardCC) >= 0){
	    return true;
	  }
	}
      }
    }

    // check subject
    String sbj = msg.getSubject();
    if(sbj != null){
      String noForwardSbj;
      for(int i=0; i < noForwardSubjects.size(); i++){
	noForwardSbj = (String)noForwardSubjects.elementAt(i);
	if(sbj.indexOf(noForwardSbj) >= 0){
	  return true;
	}
      }
    }

    // check body
    if(bodyCheck(msg, noForwardBodys)){
      return true;
    }

    return false;
  }

  /**
   * An empty pattern list returns false at once, without fetching the body. Otherwise every body
   * line is tested against every pattern, e.g. the line "please reply" matches the pattern
   * "reply".
   */
  protected boolean bodyCheck(MailMsg msg, Vector checkStrings)
  {
    if(checkStrings.size() == 0){
      return false;
    }

    Vector body = msg.getBody();
    String l;

    for(int i=0; i < body.size(); i++){
      l = (String)body.elementAt(i);
      String checkString;

      for(int j=0; j < checkStrings.size(); j++){
	checkString = (String)checkStrings.elementAt(j);
	if(l.indexOf(checkString) >= 0){
	  return true;
	}
      }
    }

    return false;
  }

  /**
   * Reduces a message to its first text/plain part. It finds the MIME boundary in the header,
   * replaces the Content-Type header with a fixed plain-text one, then copies only the content
   * lines of that part.
   */
  protected MailMsg deleteAttachmentFromMsg(MailMsg msg)
  {
    Vector header = msg.getHeader();
    String boundary = null;
    String l;
    int indexOfOpen;
    int indexOfClose;

    // search a boundary string.
    for(int i=0; i < header.size(); i++){
      l = (String)header.elementAt(i);
      if(l.indexOf("boundary=") >= 0){
	indexOfOpen = l.indexOf('\"');
	indexOfClose = l.lastIndexOf('\"');
	if(indexOfOpen >= 0 && indexOfClose >= 0 && indexOfOpen + 1 < indexOfClose){
	  try {
	    boundary = l.substring(indexOfOpen + 1, indexOfClose);
	  } catch (StringIndexOutOfBoundsException e) {
	    // not a boundary string.
	  }
	}
        break;
      }
    }

    // there is no boundary line
    if(boundary == null){
      String ct = msg.getHeaderInfo("Content-Type: ");
      if(ct == null){
        return msg;
      }

      if(ct.indexOf("text/plain") >= 0){
        return msg;
      }

      Vector newbody = header;
      newbody.addElement("not text message");

      MailMsg newMsg = new MailMsg();
      newMsg.setFullBody(newbody);
      return newMsg;
    }

    // delete old Content-Type line
    // add new header data to new vector
    Vector newheader = new Vector();
    for(int i=0; i < header.size(); ){
      l = (String)header.elementAt(i);
      if(l.regionMatches(true, 0, "Content-Type:", 0, "Content-Type:".length())){
        i++;
        // skip continuation lines of the old Content-Type header
        while(i < header.size()){
          l = (String)header.elementAt(i);
          // An empty line ends the header block, so it is not consumed here and the outer loop
          // copies it.
          if(l.length() == 0){
            break;
          }
          if(!Character.isWhitespace(l.charAt(0))){
            break;
          }
          i++;
        }
        newheader.addElement("Content-Type: text/plain; charset=iso-2022-jp");
      } else {
        newheader.addElement(l);
        i++;
      }
    }

    // get body
    Vector body = msg.getBody();

    // move text data from old message to new message
    Vector newFullBody = newheader;
    final int START_ATTACHMENT = 0;
    final int FIND_BOUNDARY = 1;
    final int FIND_TEXT = 2;
    final int GET_TEXT_DATA = 3;
    int state = START_ATTACHMENT;
    String boundaryMid = "--"+boundary;
    String boundaryEnd = "--"+boundary+"--";
    for(int i=0; i < body.size(); i++){
      l = (String)body.elementAt(i);
      switch(state){
      case START_ATTACHMENT:
	if(l.equals(boundaryMid)){
	  state = FIND_BOUNDARY;
	}
	break;
      case FIND_BOUNDARY:
	// Only the line right after the delimiter is checked. If the part begins with another header
	// before Content-Type, it is treated as a non-text part and the scan waits for the next
	// delimiter.
	if(l.indexOf("text/plain") >= 0){
	  state = FIND_TEXT;
	} else {
	  state = START_ATTACHMENT;
	}
	break;
      case FIND_TEXT:
	if(l.length() == 0){
	  state = GET_TEXT_DATA;
	}
	break;
      case GET_TEXT_DATA:
	if(l.equals(boundaryMid) || l.equals(boundaryEnd)){
	  // Setting i to the size ends the for loop after this pass. Only the first text/plain part is
	  // kept, and the state stays GET_TEXT_DATA.
	  i = body.size();
	} else {
	  newFullBody.addElement(l);
	}
	break;
      }
    }

    // A state short of GET_TEXT_DATA means no text part's content was reached, so a notice line
    // takes the place of the body.
    if(state != GET_TEXT_DATA){
      newFullBody.addElement("no text data");
    }

    MailMsg newMsg = new MailMsg();
    newMsg.setFullBody(newFullBody);

    return newMsg;
  }

  /**
   * Overwrites only the first From line, with the prefix matched without regard to case, using
   * replaceFromAddr. When getFrom returned a sender, a header line carrying that original sender
   * is appended, and the message is rebuilt from the header lines followed by the body lines.
   */
  protected MailMsg replaceFromOfMsg(MailMsg msg)
  {
    MailMsg newMsg = new MailMsg();
    Vector header = msg.getHeader();
    Vector body = msg.getBody();
    String l;
    int i;

    String oldFrom = msg.getFrom();

    // replace From: line
    for(i=0; i < header.size(); i++){
      l = (String)header.elementAt(i);
      if(l.regionMatches(true, 0, "From:", 0, 5)){
	header.setElementAt("From: " + replaceFromAddr, i);
	break;
      }
    }

    if(oldFrom != null){
      header.addElement("差出人：" + oldFrom);
    }

    // move header and body from old message to new message
    Vector newFullBody = header;
    for(i=0; i < body.size(); i++){
      newFullBody.addElement(body.elementAt(i));
    }
    newMsg.setFullBody(newFullBody);

    return newMsg;
  }

  /**
   * Numbers the patterns by list position, so a list a, b becomes keys "0"=a and "1"=b; the
   * matching setter reads only the values.
   */
  protected Properties getNeedForwardFromProp()
  {
    Properties prop = new Properties();
    String key;
    String val;
    for(int i=0; i < needForwardFroms.size(); i++){
      key = String.valueOf(i);
      val = (String)needForwardFroms.elementAt(i);
      prop.put(key, val);
    }
    return prop;
  }
  
  /**
   * Rebuilds the list from scratch from the property values. Properties enumerates in hash order,
   * so the stored order is not kept, which does not affect matching since any hit counts. A null
   * argument leaves the list empty.
   */
  protected void setNeedForwardFromProp(Properties prop)
  {
    needForwardFroms = new Vector();

    if(prop == null){
      return;
    }

    Enumeration addrs = prop.elements();
    String addr;

    while(addrs.hasMoreElements()){
      addr = (String)addrs.nextElement();
      needForwardFroms.addElement(addr);
      dbg.infmsg("need forward FROM = " + addr);
    }
  }
  
  /**
   * Same position-numbered keys as getNeedForwardFromProp, for the To patterns.
   */
  protected Properties getNeedForwardToProp()
  {
    Properties prop = new Properties();
    String key;
    String val;
    for(int i=0; i < needForwardTos.size(); i++){
      key = String.valueOf(i);
      val = (String)needForwardTos.elementAt(i);
      prop.put(key, val);
    }
    return prop;
  }
  
  /**
   * Same rebuild as setNeedForwardFromProp: values only, unordered, empty on null.
   */
  protected void setNeedForwardToProp(Properties prop)
  {
    needForwardTos = new Vector();

    if(prop == null){
      return;
    }

    Enumeration addrs = prop.elements();
    String addr;

    while(addrs.hasMoreElements()){
      addr = (String)addrs.nextElement();
      needForwardTos.addElement(addr);
      dbg.infmsg("need forward TO = " + addr);
    }
  }

  /**
   * Same key numbering as the other getters, for the CC patterns.
   */
  protected Properties getNeedForwardCCProp()
  {
    Properties prop = new Properties();
    String key;
    String val;
    for(int i=0; i < needForwardCCs.size(); i++){
      key = String.valueOf(i);
      val = (String)needForwardCCs.elementAt(i);
      prop.put(key, val);
    }
    return prop;
  }
  
  protected void setNeedForwardCCProp(Properties prop)
  {
    needForwardCCs = new Vector();

    if(prop == null){
      return;
    }

    Enumeration addrs = prop.elements();
    String addr;

    while(addrs.hasMoreElements()){
      addr = (String)addrs.nextElement();
      needForwardCCs.addElement(addr);
      dbg.infmsg("need forward CC = " + addr);
    }
  }

  protected Properties getNeedForwardSubjectProp()
  {
    Properties prop = new Properties();
    String key;
    String val;
    for(int i=0; i < needForwardSubjects.size(); i++){
      key = String.valueOf(i);
      val = (String)needForwardSubjects.elementAt(i);
      prop.put(key, val);
    }
    return prop;
  }
  
  protected void setNeedForwardSubjectProp(Properties prop)
  {
    needForwardSubjects = new Vector();

    if(prop == null){
      return;
    }

    Enumeration sbjs = prop.elements();
    String sbj;

    while(sbjs.hasMoreElements()){
      sbj = (String)sbjs.nextElement();
      needForwardSubjects.addElement(sbj);
      dbg.infmsg("need forward SUBJECT = " + sbj);
    }
  }

  protected Properties getNeedForwardBodyProp()
  {
    Properties prop = new Properties();
    String key;
    String val;
    for(int i=0; i < needForwardBodys.size(); i++){
      key = String.valueOf(i);
      val = (String)needForwardBodys.elementAt(i);
      prop.put(key, val);
    }
    return prop;
  }
  
  /**
   * Body words loaded here are matched line by line in bodyCheck, so a word split across two body
   * lines never matches.
   */
  protected void setNeedForwardBodyProp(Properties prop)
  {
    needForwardBodys = new Vector();

    if(prop == null){
      return;
    }

    Enumeration bodywords = prop.elements();
    String bodyword;

    while(bodywords.hasMoreElements()){
      bodyword = (String)bodywords.nextElement();
      needForwardBodys.addElement(bodyword);
      dbg.infmsg("need forward BODY = " + bodyword);
    }
  }

  protected Properties getNoForwardFromProp()
  {
    Properties prop = new Properties();
    String key;
    String val;
    for(int i=0; i < noForwardFroms.size(); i++){
      key = String.valueOf(i);
      val = (String)noForwardFroms.elementAt(i);
      prop.put(key, val);
    }
    return prop;
  }
  
  /**
   * Same rebuild as setNeedForwardFromProp. An exclude list left empty here blocks nothing,
   * because noForwardCheck finds no pattern to hit.
   */
  protected void setNoForwardFromProp(Properties prop)
  {
    noForwardFroms = new Vector();

    if(prop == null){
      return;
    }

    Enumeration addrs = prop.elements();
    String addr;

    while(addrs.hasMoreElements()){
      addr = (String)addrs.nextElement();
      noForwardFroms.addElement(addr);
      dbg.infmsg("no forward FROM = " + addr);
    }
  }
  
  protected Properties getNoForwardToProp()
  {
    Properties prop = new Properties();
    String key;
    String val;
    for(int i=0; i < noForwardTos.size(); i++){
      key = String.valueOf(i);
      val = (String)noForwardTos.elementAt(i);
      prop.put(key, val);
    }
    return prop;
  }
  
  protected void setNoForwardToProp(Properties prop)
  {
    noForwardTos = new Vector();

    if(prop == null){
      return;
    }

    Enumeration addrs = prop.elements();
    String addr;

    while(addrs.hasMoreElements()){
      addr = (String)addrs.nextElement();
      noForwardTos.addElement(addr);
      dbg.infmsg("no forward TO = " + addr);
    }
  }
  
  protected Properties getNoForwardCCProp()
  {
    Properties prop = new Properties();
    String key;
    String val;
    for(int i=0; i < noForwardCCs.size(); i++){
      key = String.valueOf(i);
      val = (String)noForwardCCs.elementAt(i);
      prop.put(key, val);
    }
    return prop;
  }
  
  protected void setNoForwardCCProp(Properties prop)
  {
    noForwardCCs = new Vector();

    if(prop == null){
      return;
    }

    Enumeration addrs = prop.elements();
    String addr;

    while(addrs.hasMoreElements()){
      addr = (String)addrs.nextElement();
      noForwardCCs.addElement(addr);
      dbg.infmsg("no forward CC = " + addr);
    }
  }

  protected Properties getNoForwardSubjectProp()
  {
    Properties prop = new Properties();
    String key;
    String val;
    for(int i=0; i < noForwardSubjects.size(); i++){
      key = String.valueOf(i);
      val = (String)noForwardSubjects.elementAt(i);
      prop.put(key, val);
    }
    return prop;
  }
  
  protected void setNoForwardSubjectProp(Properties prop)
  {
    noForwardSubjects = new Vector();

    if(prop == null){
      return;
    }

    Enumeration sbjs = prop.elements();
    String sbj;

    while(sbjs.hasMoreElements()){
      sbj = (String)sbjs.nextElement();
      noForwardSubjects.addElement(sbj);
      dbg.infmsg("no forward SUBJECT = " + sbj);
    }
  }

  protected Properties getNoForwardBodyProp()
  {
    Properties prop = new Properties();
    String key;
    String val;
    for(int i=0; i < noForwardBodys.size(); i++){
      key = String.valueOf(i);
      val = (String)noForwardBodys.elementAt(i);
      prop.put(key, val);
    }
    return prop;
  }
  
  protected void setNoForwardBodyProp(Properties prop)
  {
    noForwardBodys = new Vector();

    if(prop == null){
      return;
    }

    Enumeration bodywords = prop.elements();
    String bodyword;

    while(bodywords.hasMoreElements()){
      bodyword = (String)bodywords.nextElement();
      noForwardBodys.addElement(bodyword);
      dbg.infmsg("no forward BODY = " + bodyword);
    }
  }

  /**
   * Accepts true or false in any letter case. Any other value clears the flag and returns false,
   * which makes load fail.
   */
  public boolean setDeleteAttachmentFlg(String flg)
  {
    if(flg.equalsIgnoreCase("true")){
      deleteAttachmentFlg = true;
      return true;
    } else if (flg.equalsIgnoreCase("false")){
      deleteAttachmentFlg = false;
      return true;
    } else {
      deleteAttachmentFlg = false;
      dbg.infmsg("'deleteAttachmentFlg' != ('true','false') ");
      return false;
    }
  }

  /**
   * Returns the string form that setDeleteAttachmentFlg accepts, so save and load round-trip the
   * flag.
   */
  public String getDeleteAttachmentFlg()
  {
    if(deleteAttachmentFlg){
      return "true";
    } else {
      return "false";
    }
  }

  /****************************************************
   * save() / load()
   ****************************************************/

  public boolean save()
  {
    // Optional strings are written only when set, so load reads them back as null; the attachment
    // flag is always written. The result is that of ConfManager.saveProperties.
    Properties prop = new Properties();
    PropertiesProperties pp = new PropertiesProperties(prop);

    if(destinationAddr != null){
      prop.put("destinationAddr", destinationAddr);
    }
    if(replaceFromAddr != null){
      prop.put("replaceFromAddr", replaceFromAddr);
    }
    if(startStopPassword != null){
      prop.put("startStopPassword", startStopPassword);
    }
    prop.put("deleteAttachmentFlg", getDeleteAttachmentFlg());

    // Each of the ten lists is stored under its own name and read back in load by
    // takeOutProperties with the same name.
    pp.putProperties("needForwardFrom", getNeedForwardFromProp());
    pp.putProperties("needForwardTo", getNeedForwardToProp());
    pp.putProperties("needForwardCC", getNeedForwardCCProp());
    pp.putProperties("needForwardSubject", getNeedForwardSubjectProp());
    pp.putProperties("needForwardBody", getNeedForwardBodyProp());

    pp.putProperties("noForwardFrom", getNoForwardFromProp());
    pp.putProperties("noForwardTo", getNoForwardToProp());
    pp.putProperties("noForwardCC", getNoForwardCCProp());
    pp.putProperties("noForwardSubject", getNoForwardSubjectProp());
    pp.putProperties("noForwardBody", getNoForwardBodyProp());

    if(ConfManager.saveProperties(this, prop) == false){
      return false;
    }

    return true;
  }

  public boolean load()
  {
    // Returns false when no stored configuration is available, leaving the init defaults in place.
    Properties prop = ConfManager.loadProperties(this);
    if(prop == null){
      return false;
    }

    destinationAddr = prop.getProperty("destinationAddr");
    dbg.infmsg("destination addr = " + destinationAddr);

    replaceFromAddr = prop.getProperty("replaceFromAddr");
    if(replaceFromAddr != null){
      dbg.infmsg("replace fromAddr = " + replaceFromAddr);
    }

    // A missing key defaults to "false", so only a present but unrecognised value can fail.
    String dflg = prop.getProperty("deleteAttachmentFlg", "false");
    // A bad flag value aborts here. The password and all pattern lists keep their previous
    // contents and forwardAllMsgFlg is not recomputed, while destinationAddr and replaceFromAddr
    // have already been replaced.
    if(setDeleteAttachmentFlg(dflg) == false){
      return false;
    }
    dbg.infmsg("delete attachment flg = " + dflg);

    startStopPassword = prop.getProperty("startStopPassword");
    if(startStopPassword != null){
      dbg.infmsg("start/stop password is set");
    }

    PropertiesProperties pp = new PropertiesProperties(prop);
    setNeedForwardFromProp(pp.takeOutProperties("needForwardFrom"));
    setNeedForwardToProp(pp.takeOutProperties("needForwardTo"));
    setNeedForwardCCProp(pp.takeOutProperties("needForwardCC"));
    setNeedForwardSubjectProp(pp.takeOutProperties("needForwardSubject"));
    setNeedForwardBodyProp(pp.takeOutProperties("needForwardBody"));
 
    // Forward-everything mode applies when no include pattern exists. For example, a configuration
    // with only noForwardFrom set forwards every message except those from matching senders.
    if(needForwardFroms.size() == 0
       && needForwardTos.size() == 0
       && needForwardCCs.size() == 0
       && needForwardSubjects.size() == 0
       && needForwardBodys.size() == 0){
      forwardAllMsgFlg = true;
      dbg.infmsg("forward ALL messages");
    } else {
      forwardAllMsgFlg = false;
    }

    // The exclude lists are loaded after the flag is derived because they do not affect it; they
    // still filter messages in forward-everything mode.
    setNoForwardFromProp(pp.takeOutProperties("noForwardFrom"));
    setNoForwardToProp(pp.takeOutProperties("noForwardTo"));
    setNoForwardCCProp(pp.takeOutProperties("noForwardCC"));
    setNoForwardSubjectProp(pp.takeOutProperties("noForwardSubject"));
    setNoForwardBodyProp(pp.takeOutProperties("noForwardBody"));

    return true;
  }
}
