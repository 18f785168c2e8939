/*
 * Keeps the registry of open mobilets and a persisted list of per-page user data entries, and
 * moves control between pages and a shared hold screen. Pages are opened by name in one of three
 * ways: through the abstract createMobilet, through the /MobiletMapping.txt class map, or through
 * settings channels. Each opened page is attached under the page the user is on and becomes
 * current; closing a page walks back up its parent chain. Downloaded page packages are decoded,
 * and their code and headers are written to storage under the page's group. A matching entry is
 * then rebuilt in userData, which is saved as one record after most changes. setSettings must be
 * called before anything that reads settings, such as initHoldScreen or any load.
 */
package com.weltalin.mitr.j2me.core;

import com.weltalin.mitr.io.ResourceLoader;
import com.weltalin.mitr.j2me.dispatch.serial.MitrBinary;
import com.weltalin.mitr.j2me.dispatch.serial.MitrHashtable;
import com.weltalin.mitr.j2me.dispatch.serial.MitrInteger;
import com.weltalin.mitr.j2me.dispatch.serial.MitrObject;
import com.weltalin.mitr.j2me.dispatch.serial.MitrString;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;
import com.weltalin.mitr.j2me.container.Container;
import com.weltalin.mitr.j2me.ui.LayoutState;
import com.weltalin.mitr.j2me.ui.widget.Widget;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public abstract class MobiletManager {
    /**
     * Every registered mobilet in registration order; initHoldScreen adds the hold screen only to
     * mobiletsByName.
     */
    public Vector mobilets;
    public Hashtable mobiletsByName;
    public Mobilet currentMobilet = null;
    /**
     * The start page: closeMobiletIfAllowed refuses it, and closeMobilet moves the children of a
     * closed mobilet under it.
     */
    public Mobilet firstMobilet = null;
    public AppEngine context = null;
    /**
     * Used both as the storage group that holds page icons keyed by page name and as the name the
     * start page is loaded under.
     */
    public static String firstMobiletName = "firstmobilet";
    private Settings settings;
    /**
     * The shared waiting screen shown while a request runs; set by initHoldScreen or by
     * registering a mobilet named settings.holdScreenName.
     */
    private Mobilet holdMobilet = null;
    /**
     * One MitrVector per known page: slot 1 is the lookup name, 5 the page name used to load it, 6
     * the version string, 7 the status (0 closed or failed update, 1 open, 2 updated, 4 marked
     * closable), 8 extra properties, 9 and 10 the service and secure urls. The whole list is saved
     * under UserData/mobiletdata.
     */
    private MitrVector userData = null;
    
    /**
     * The request the hold screen waits on; handleBack completes it only when the ids match.
     */
    private Packet pendingRequest = null;
    // 0: no hold screen, 1: hold screen shown, 2: pending request completed
    private static int screenState = 0;
    
    /**
     * Page data parked for pages that had to be downloaded first, keyed by path and taken back by
     * installMobilet.
     */
    private Hashtable pendingParams;
    
    
    /**
     * Deletes only the first entry whose slot 1 equals pageName, then saves the list; when nothing
     * matches, nothing is written.
     */
    public final void removeEntry(String pageName) {
        for (int i=0;i<userData.size();i++) {
                    String entName = ((MitrString)((MitrVector)userData.get(i)).get(1)).toString();
            if (entName.compareTo(pageName) == 0) {
                userData.removeAt(i);
                context.storage.saveEntry("UserData", "mobiletdata", userData);
                return;
            }
                }
    }

    public final void setSettings(Settings settings) {
        this.settings = settings;
    }
    
    /**
     * Replaces the first entry with the same slot-1 name in place, keeping its position, or
     * appends it. The whole list is saved on every call, so a loop of puts writes it once per
     * item.
     */
    private void putEntry(String pageName, MitrVector entry, boolean canBeNew) {
        boolean found = false;
        for (int i=0;found == false && i<userData.size();i++) {
            String entName = ((MitrString)((MitrVector)userData.get(i)).get(1)).toString();
            if (entName.compareTo(pageName) == 0) {found = true;userData.setItem(entry, i);}
        }
        if (!found) userData.add(entry);
        
        context.storage.saveEntry("UserData", "mobiletdata", userData);
    }

    /**
     * Null when the page has no entry.
     */
    private MitrObject getEntryValue(String pageName, int what) {
        MitrVector ent;
        if ((ent = findEntry(pageName)) != null) {
            return ent.get(what);
        } else {return null;}
    }
    
    /**
     * An entry longer than seven items gets slot 7 overwritten; a shorter one gets the value
     * appended. With commit false the change lives only in memory until a later save of the list
     * writes it. An unknown page is ignored.
     */
    public final void setStatus(String pageName, int value, boolean commit) {
        MitrInteger val = new MitrInteger(value);
        MitrVector entry;
        if ((entry = findEntry(pageName)) != null) {
            if (entry.size()>7) {
                        entry.setItem(val, 7); 
                    } else {entry.add(val); }
            if (commit) {        
                    context.storage.saveEntry("UserData", "mobiletdata", userData);
            }
        }
    }
    /**
     * Linear search by slot 1 that returns the first match, or null. Every stored item must be a
     * vector whose slot 1 is a MitrString, or the cast fails.
     */
    public final MitrVector findEntry(String pageName) {
            for (int i=0;i<userData.size();i++) {
                String entName = ((MitrString)((MitrVector)userData.get(i)).get(1)).toString();
                if (entName.compareTo(pageName) == 0) 
                		return (MitrVector)userData.get(i);
            }
            return null;
    }

    
    /**
     * A missing resource leaves user data untouched; any failure is printed and swallowed.
     */
    public final void loadDefault() {

        try {
            byte[] first = ResourceLoader.load("/App_bin/firstmobiletdata");
            if (first != null) {
                loadFromBytes(first);
            }
        } catch (Exception e) {e.printStackTrace();}
            
    }
    
    public final void loadFromBytes(byte[] data) {
        // The stored record and the in-memory list are wiped before decoding, so data that fails
        // to decode leaves the list empty.
        context.storage.deleteRecord("UserData", "mobiletdata");
        userData.clear();

        try {
        
        MitrVector dat = (MitrVector)MitrObject.decode(data, null);
        int size = dat.size();
        for (int i=0;i<size;i++) {
            // Each input item is [page name, icon binary, optional property table]; a missing
            // third item gives an empty table.
            MitrVector pVec = (MitrVector)dat.get(i);
            MitrString page = (MitrString)pVec.get(0);
            MitrBinary iconBin = (MitrBinary)pVec.get(1);
            
            MitrHashtable props = new MitrHashtable();
            if (pVec.size() >= 3) props = (MitrHashtable)pVec.get(2); 
            
            MitrVector entry = new MitrVector();
            
            // Default layout: the status added at slot 7 is -1 and the version at slot 6 is "-1",
            // so getVersion reports -1 until an update arrives.
            entry.add(new MitrInteger(1));
            entry.add(page);
            entry.add(new MitrInteger(0));
            entry.add(new MitrString(""));
            entry.add(new MitrInteger(1));
            entry.add(page);
            entry.add(new MitrString("-1"));
                // Icons go to the firstMobiletName group under the page name, the same place
                // buildEntry writes and removeMobilet deletes.
                if (iconBin != null)context.storage.saveBytes(firstMobiletName, page.toString(), iconBin.getContent());
            entry.add(new MitrInteger(-1));
            entry.add(props);
            entry.add((MitrObject) null); //service url
            entry.add((MitrObject) null); //secure url
            
            putEntry(page.toString(), entry, true);
        }
        } catch (Exception e) {e.printStackTrace();}    
    }
    
    
    
    /**
     * Applies an update package [headers, page headers]. On a decode failure or fewer than two
     * items the status is set to 0 and saved; otherwise it is set to 2 before the headers are
     * processed.
     */
    public final void applyUpdate(String pageName, byte[] data) {
        
        MitrVector dataVec = null;
        try {
            dataVec = (MitrVector)MitrObject.decode(data, null);
        } catch (Exception e) {
        }
        if (dataVec == null || dataVec.size() < 2) {//There was a problem in decoding headers
            setStatus(pageName, 0, true);
            return ;
        }
                setStatus(pageName, 2, true);
        MitrHashtable headers = (MitrHashtable)dataVec.get(0);
        
                // If the package needs a newer store version than the one saved for the page
                // (missing counts as -1), the page's whole storage group is dropped. The new
                // version is recorded after the wipe so it survives. Example: saved 3 and header 4
                // wipes the group and stores 4; header 3 keeps everything.
                MitrInteger stVal = (MitrInteger)headers.getEntry("compatibleactiveversion");  
                if (stVal != null) { 
                    byte [] storeVers = context.storage.readBytes(pageName, "activestoreversion", false);
                    int activeSV = (storeVers != null) ? ((MitrInteger)MitrObject.decode(storeVers, null)).getValue() : -1;
                    if (stVal.getValue() > activeSV) {
                        context.storage.deleteGroup(pageName);
                        context.storage.saveEntry(pageName, "activestoreversion", stVal);
                    }
                }
                // Code is replaced only when codestatus is 1, and the code binary must then be
                // present.
                MitrInteger codeStatus = (MitrInteger)headers.getEntry("codestatus");
                if (codeStatus != null && codeStatus.getValue() == 1) {
                    MitrBinary code = (MitrBinary)headers.getEntry("code");
                    context.storage.saveBytes(pageName, "code", code.getContent());
                }                    
                // Each resource descriptor is [name, action]; actions 1 and 3 delete the stored
                // resource, and any other action leaves it.
                stVal = (MitrInteger)headers.getEntry("resourcestatus"); 
                if (stVal != null && stVal.getValue() == 1) {
                    MitrVector resDescVector = (MitrVector)headers.getEntry("resourcedescriptor");
                    for (int i=0;i<resDescVector.size();i++) {
                        MitrVector rDLV = (MitrVector)resDescVector.get(i);
                        MitrString resName = (MitrString)rDLV.get(0);
                        switch (((MitrInteger)rDLV.get(1)).getValue()) {
                            case 1:   
                                case 3:
                                    context.storage.deleteRecord(pageName, resName.toString());
                                break;
                        }
                    }
                }
        
        // The second item supplies the headers used to rebuild and save the page entry.
        MitrVector ent = buildEntry(pageName, (MitrHashtable)dataVec.get(1));
        
        try {
            ent.get(6).toString();
        } catch (Throwable t) {return;}
    }
    
    
    /**
     * Accepts either [code, headers] or [x, [code, headers]], chosen by whether the first item is
     * binary; decode errors are not caught here. The code is saved under the page group before the
     * entry is rebuilt.
     */
    public final MitrVector updateFromBytes(String pageName, byte[] data) {
        MitrVector dataVec = (MitrVector)MitrObject.decode(data, null);
        MitrVector binVec = null;
        
        if (dataVec.get(0) instanceof MitrBinary)
            binVec = dataVec;
        else
            binVec = (MitrVector)dataVec.get(1);
        MitrBinary code = (MitrBinary)binVec.get(0);

        MitrHashtable headers = (MitrHashtable)binVec.get(1);
        
        context.storage.saveBytes(pageName, "code", code.getContent());

        return buildEntry(pageName, headers);
    }    

    
    
    /**
     * Builds an entry in the userData slot layout, writes every header into the page's storage
     * group and saves the entry. Slot 0 holds the show_icon value, which may be null.
     */
    private MitrVector buildEntry(String pageName, MitrHashtable headers) {
        MitrVector entry = new MitrVector();
                    
                    
        MitrInteger ico = null;
        MitrBinary icon = (MitrBinary)headers.getEntry("icon");
        ico = (MitrInteger)headers.getEntry("show_icon");
        // The icon is stored only if it is present and show_icon is absent or 1; for example,
        // show_icon 0 leaves any older stored icon in place.
        if ((ico == null || ico.getValue() == 1) && icon != null) { 
                context.storage.saveBytes(firstMobiletName, pageName, icon.getContent());
        }   
        
        MitrString nameSpace = (MitrString)headers.getEntry("namespace"); 
            if (nameSpace == null) {
                nameSpace = new MitrString(pageName);
            }
                    
        // rootflag defaults to 1, version to "-1" and extra_data to an empty table; the two urls
        // may stay null.
        MitrInteger rootFlag = (MitrInteger)headers.getEntry("rootflag");
        if (rootFlag == null) {
            
                rootFlag = new MitrInteger(1);
        }
        entry.add(ico);
        entry.add(new MitrString(pageName));
        entry.add(new MitrInteger(0));
        entry.add(new MitrString(pageName));
        entry.add(rootFlag);
        entry.add(new MitrString(pageName));
        MitrString vers = (MitrString)headers.getEntry("version");
        if (vers == null) vers = new MitrString("-1");
        entry.add(vers); //version
        entry.add(new MitrInteger(0)); //Status		
        MitrHashtable metaData = (MitrHashtable)headers.getEntry("extra_data");
        if (metaData == null) {
                metaData = new MitrHashtable();
        }
        entry.add(metaData);
        //service url and secure url
        entry.add((MitrString)headers.getEntry("service_url"));
        entry.add((MitrString)headers.getEntry("secure_url"));
        
        MitrVector propKeys = headers.toVector();
        
        
        
        MitrObject styles = headers.getEntry("styles");
        MitrObject ns = headers.getEntry("name");
        
            // Each key from headers.toVector() is stored under the page group: binaries as raw
            // bytes through saveBytes, everything else through saveEntry.
            for (int i = 0;i<propKeys.size();i++) {
                String key = ((MitrString)propKeys.get(i)).toString();
                MitrObject mobObj = headers.getEntry(key);
                if (mobObj instanceof MitrBinary) {
                    context.storage.saveBytes(pageName, key, ((MitrBinary)mobObj).getContent());
                } else {
                    context.storage.saveEntry(pageName, key, mobObj);
                }
            }
        
                    putEntry(pageName, entry, true);
        	   return entry;
    }

    
    /**
     * Opens a mobilet without any download: the class mapped to the name in /MobiletMapping.txt,
     * otherwise the settings channel of that name. If neither exists it returns without logging
     * the end step. Used for the start page and the built-in tools.
     */
    private synchronized void loadMobilet(String mobiletName, MitrObject obj) {
        context.logger.logEntry(null, mobiletName, 15, 1, 0);
        Mobilet nm = null;
    
            InputStream is = getClass().getResourceAsStream("/MobiletMapping.txt");
            if (is != null) {
                try {
                    // The mapping file is read whole, one byte at a time, before parsing.
                    ByteArrayOutputStream bs = new ByteArrayOutputStream(is.available());
                    for (int c = is.read(); c != -1; c = is.read()) bs.write(c);
                    byte[] b = bs.toByteArray();
                    int fl = b.length;
                    
                    
                    int done = 0;
                    while (done<fl) { //Read the entire structure, one "name=className" line at a time
                        int len = 0;
                        int from = done;
                        int i = done;
                        
                        
                        // Scans to the next newline byte (10); len includes that byte, and trim
                        // later removes it. For a last line without a newline the loop stops at
                        // fl, and done is raised to fl below so the while loop ends.
                        for (;i<fl;i++) {len++; if (b[i]==10) {done=i+1;break;}}
                        String line = new String(b, from, len);
                        if (done < i) done = i;
                        // Lines without '=' are skipped. The first line whose trimmed left side
                        // equals the name wins, and its class is built through its no-argument
                        // constructor.
                        if (line.indexOf("=") < 0) continue;
                        String mobName= line.substring(0, line.indexOf("=")).trim();
                        String classPath = line.substring(line.indexOf("=")+1, line.length()).trim();
                        if (mobName.equals(mobiletName)) {
                            nm = (Mobilet)Class.forName(classPath).newInstance();
                            break;
                        }
                    }
                } catch (Exception e) {e.printStackTrace();
                } finally {try {is.close();} catch (Exception e) {}}
            }
            
            // A mapping failure is printed and falls through to the channel lookup.
            if (nm == null) {nm = settings.getChannel(mobiletName);if (nm==null) return;}
        
            // Marking the start page before registration lets activateMobilet close the boot
            // mobilet.
            if (mobiletName.equals(firstMobiletName)) firstMobilet = nm;
            registerMobilet(nm, mobiletName);
        
        // Initialised after registration, so the mobilet is already current and listed in
        // mobiletsByName.
        nm.initialize(mobiletName, null, obj, context, false, false);    
            
            
        activateMobilet(nm);

        
            
        
        context.logger.logEntry(null, mobiletName, 15, 2, 0);
    }
    /**
     * Stores the downloaded page, then opens it with any page data that openMobilet parked when
     * the first load failed; the data is removed so it is used only once.
     */
    public final void installMobilet(String pageName, byte[] data) {
            MitrVector entry = updateFromBytes(pageName, data);
            MitrObject obj = null;
            if (pendingParams != null && pendingParams.containsKey(pageName)) obj = (MitrObject)pendingParams.remove(pageName);
            loadMobiletByName(pageName, ((MitrString)entry.get(5)).toString(), obj, false);
    }
    /**
     * Input is [binaries, [x, extras, ...]]. Each binary is put into the extras table under its
     * own name, which changes vec in place, and vec is returned.
     */
    public static MitrVector mergeExtras(MitrVector dataVec) {
            MitrVector binvec = (MitrVector)dataVec.get(0);
            MitrVector vec = (MitrVector)dataVec.get(1);
        
            MitrHashtable extras = (MitrHashtable)vec.get(1);
        
            for (int i=0;i<binvec.size();i++) {
                MitrBinary b = (MitrBinary)binvec.get(i);
                String ns = b.getName();
                extras.setEntry(ns.toString(), binvec.get(i)); 
            }
            return vec;
        }
    /**
     * Returning null makes loadMobiletByName report 1, which leads openMobilet to ask for a
     * download.
     */
    protected abstract Mobilet createMobilet(String mobiletFullName, String mobiletName);
    /**
     * Links the new mobilet under the page the user is on. When the hold screen is current and is
     * not the start page, that is the page beneath it; otherwise it is the current mobilet. The
     * new mobilet becomes current, the hold screen and the start app are detached from any parent,
     * and status 1 is set without saving.
     */
    private void registerMobilet(Mobilet mob, String mobName) {
        
        Mobilet parent = null;
        
            if (currentMobilet == holdMobilet && holdMobilet != firstMobilet) {
                parent = holdMobilet.getParent();
            } else {
                parent = currentMobilet;
            }
            mob.setParent(parent);
            if (parent != null) parent.addChild(mob);
        
            
            mobiletsByName.put(mobName, mob);
            mobilets.addElement(mob);
            currentMobilet = mob;
        context.logger.logEntry(null, mobName, 16, 1, 0);
        if (settings.holdScreenName != null && mobName.compareTo(settings.holdScreenName) == 0) {
            holdMobilet = mob;
            mob.setParent(null);
        }
        if (settings.startAppName != null && mobName.compareTo(settings.startAppName) == 0) {
            firstMobilet = mob;
            mob.setParent(null);
        }   
            
        context.logger.logEntry(null, mobName, 16, 2, 0);
        setStatus(mobName, 1, false);
    }
    
    /**
     * Opening the start page closes the boot mobilet; every activation then sets the phase from
     * settings.level.
     */
    private void activateMobilet(Mobilet nm) {
        if (settings.bootMobiletName != null && nm == firstMobilet) closeMobilet(settings.bootMobiletName);
        nm.setPhase(settings.level);
            
    }
    
    
    /**
     * Restores user data saved by earlier runs; every entry must hold a status in slot 7.
     */
    public MobiletManager(AppEngine context) {
        this.context = context;
        mobilets = new Vector();
        mobiletsByName = new Hashtable();
        byte[] src = null;
        
        if ((src = context.storage.readBytes("UserData", "mobiletdata", false)) != null) { 
            userData = (MitrVector)MitrObject.decode(src, null);
        } else {
            userData = new MitrVector();
        }
        
        // Entries left in status 4 are reset to 0
        int size = userData.size();
        // The reset is not saved here; the next write of the list stores it.
        for (int i=0;i<size;i++) {
            MitrVector ent = (MitrVector)userData.get(i);
            if (((MitrInteger)ent.get(7)).getValue() == 4)
                ent.setItem(new MitrInteger(0), 7);
        }
    }
    
    /**
     * Return codes: 0 opened, 2 already open under that name with nothing done, and 1 not
     * creatable or failed during register, enter or activate. On that failure the error is passed
     * to context.handleError.
     */
    private synchronized int loadMobiletByName(String mobiletName, String pageName, MitrObject initData, boolean fromCache) {
        int retcode = 0;
        context.logger.logEntry(null, mobiletName, 14, 1, 0);
        if (mobiletsByName.containsKey(mobiletName)) {
            retcode = 2;
        } else {
            Mobilet mobilet;
            if ((mobilet = createMobilet(mobiletName, pageName)) != null) {
                try {
                    registerMobilet(mobilet, mobiletName);
                    mobilet.enter(initData, false, mobilet);
                    activateMobilet(mobilet);
                } catch (Throwable e) {context.logMessage("LoadMobilet:"+mobiletName);context.handleError(e, 1);retcode=1;}
            } else {
                retcode = 1;
            }
        }

        context.logger.logEntry(null, mobiletName, 14, 2, 0);
        return retcode;
    }    
    
     /**
      * Puts the hold screen in front of the current page while the request runs. The previous
      * page's root style, focus and page name are passed only when no hold screen is up
      * (screenState 0); otherwise empty values are passed. pendingRequest is set only if both
      * hold-screen calls succeed, but the hold screen becomes current with screenState 1 either
      * way.
      */
     public final void showRequest(Packet request, Container reqCont, boolean bfwd, boolean clearStack) {
        LayoutState lastScreen = null;
        Widget lastFocus = null; String lastURL = "";
        if (currentMobilet != null && screenState == 0) {
            if (currentMobilet.screen.getRoot() != null) {
                lastScreen = currentMobilet.screen.getRoot().getStyle();;
            }
            lastFocus = this.currentMobilet.screen.getFocused();
            lastURL = currentMobilet.pageName;
        }
        try {
        holdMobilet.onEvent(reqCont, lastScreen, lastFocus, lastURL, request);
        holdMobilet.onStateChange(bfwd, clearStack);
            pendingRequest = request;
        
        } catch (Throwable t) {t.printStackTrace();}
        
        
        // Keeping the covered page as the hold screen's parent lets handleBack return to it.
        holdMobilet.setParent(currentMobilet);
        currentMobilet = holdMobilet;
        screenState = 1;
    }
     /**
      * With commitReq, the pending request is completed only if its id matches: the hold screen
      * gets onTick and screenState becomes 2, while a stale id does nothing. Without commitReq,
      * back during a pending request (state 1) keeps the hold screen current. Otherwise, if the
      * hold screen covers a page, that page is made current again and redrawn when the hold screen
      * was current, and the hold screen is detached with state 0.
      */
     public final void handleBack(int requestId, boolean commitReq) {
            if (commitReq == true) {
                try {
                    if (pendingRequest != null && pendingRequest.getId() == requestId) {
                        holdMobilet.onTick(requestId);
                        pendingRequest = null;
                        screenState = 2;
                    }
                    return;
                } catch (Throwable t) {t.printStackTrace();return;}
            } else {
                if (screenState == 1) {
                    currentMobilet = holdMobilet;
                    return;
                }
                if (holdMobilet.getParent() != null) {
                    if (currentMobilet == holdMobilet) {
                        currentMobilet = holdMobilet.getParent();
                        currentMobilet.refresh();
                        currentMobilet.markDirty();
                    }
                    screenState = 0;
                    holdMobilet.setParent(null);

                }
            }
    }
    
    /**
     * Names that are not registered are ignored.
     */
    public final void closeMobilet(String pageName) {
            Mobilet dest;
            if ((dest = (Mobilet)mobiletsByName.get(pageName)) != null) {
                if (pageName != null) {
                    // Image loads for the page are cancelled and a message is queued to the
                    // runtime before finish is called.
                    context.imageLoader.cancel(pageName);
                    context.runtime.enqueueSimple(pageName, null);
                }
                if (dest != null) dest.finish();  
                mobiletsByName.remove(pageName);
                // Walks backwards so removals do not shift unvisited items; children of the closed
                // mobilet are moved under the start page.
                for (int i=mobilets.size()-1;i>=0;i--) {
                    Mobilet mobilet = (Mobilet)mobilets.elementAt(i);
                    if (mobilet.pageName.compareTo(pageName) == 0) {
                        mobilets.removeElementAt(i);
                    } else {
                        if (mobilet.getParent() == dest) mobilet.setParent(firstMobilet);
                    }
                }
                // Status 0 is set without saving.
                setStatus(pageName, 0, false);
                    
                
                CacheManager.instance.trim(true, pageName);
                Mobilet parent = dest.getParent();
                if (parent != null) parent.removeChild(dest);
                // Closing the current page hands control to the nearest ancestor not marked 4;
                // without one, the application shuts down.
                if (dest == currentMobilet) 
                {
                    if (!restoreParent(dest)) {
                        currentMobilet = null;
                        context.shutdown();return;
                    }
                } else {
                    // Otherwise the static context name is set to the page that is still current.
                    if (currentMobilet != null) Mobilet.currentContext = currentMobilet.pageName;
                }
            }
    }
    
    /**
     * Sets up the hold screen (secondaryChannel if set, else the holdscreen channel) and registers
     * it by name only. It then opens the start page through openMobilet when settings.interpret is
     * on, or through the mapping file otherwise.
     */
    public final void initHoldScreen() {
            if (settings.secondaryChannel != null) {
                holdMobilet = settings.secondaryChannel;
            } else holdMobilet = settings.getChannel("holdscreen");
            if (holdMobilet != null) {
                if (holdMobilet != null) {
                    holdMobilet.initialize("holdscreen", "", null, context, false, false);
                }
                mobiletsByName.put("holdscreen", holdMobilet);
            }
            
            if (settings.interpret) {
                openMobilet(firstMobiletName, firstMobiletName, null, "", true, false);
            } else loadMobilet(firstMobiletName, null);
    }
    
    /**
     * DebugMonitor and updatemanager always come from the mapping file. A null name defaults to
     * path, run through Mobilet.passThrough once a start page exists. On code 1 pageData is parked
     * for installMobilet and a download is requested; code 2, already open, does nothing more.
     */
    public final synchronized void openMobilet(String path, String name, MitrObject pageData, String loc, boolean secure, boolean updateGPRSInfo) {
            if (path.equals("DebugMonitor") || path.equals("updatemanager")) {loadMobilet(path, pageData);return;}
            
            if (name == null) {
                name = path;
                if (firstMobilet != null) name = Mobilet.passThrough(path);
            }
        
            if (loadMobiletByName(path, name, pageData, secure) == 1) {
                if (pageData != null) {
                    if (pendingParams == null) pendingParams = new Hashtable();
                    pendingParams.put(path, pageData);
                }
                    // no page is shown yet when the first mobilet is not mapped: the hold screen asks, and is
                    // shown, as the reply is taken in only while some page is drawn
                    Mobilet requester = (currentMobilet != null) ? currentMobilet : holdMobilet;
                    requester.requestGprsCode(path, loc, updateGPRSInfo || (currentMobilet == null));
            }
            context.logger.logEntry(null, path, 14, 2, 0);
    }
     /**
      * Closes the page if it is open, then deletes its icon, its storage group and its entry,
      * which saves the list.
      */
     public final synchronized void removeMobilet(String pageName) {
            if (mobiletsByName.containsKey(pageName)) {
                closeMobilet(pageName);
            }
            context.storage.deleteRecord(MobiletManager.firstMobiletName, pageName);
            context.storage.deleteGroup(pageName);
            removeEntry(pageName);
        }
     /**
      * Slot 6 of the entry, or "-1" when the page is unknown or has no version.
      */
     public final String getVersion(String pageName) {
                 MitrString verString = (MitrString)getEntryValue(pageName, 6);
		if (verString == null) return "-1";
                else return verString.toString();
    }
     public final Mobilet getMobiletByName(String pageName) {
                return (Mobilet)mobiletsByName.get(pageName);
    }
     /**
      * Does not finish the mobilet: it marks it with status 4 so restoreParent skips it, and moves
      * control to an ancestor if it is current. The start page and unknown names return false.
      */
     public final boolean closeMobiletIfAllowed(String pageName) {
                Mobilet bm = getMobiletByName(pageName);
                if (bm != null && bm != firstMobilet) {
                    setStatus(bm.pageName, 4, false);
                    if (bm == currentMobilet) restoreParent(currentMobilet);
                    return true;
                }
                return false;
            }
    /**
     * Walks upward from the given mobilet's parent, skipping ancestors whose status is 4; a page
     * with no entry counts as -1 and stops the walk. Example: C closing, parent B at 4 and
     * grandparent A at 1 gives A. The page found gets status 1 unsaved, becomes current and has
     * its screen reset and refreshed. Returns false when the chain runs out.
     */
    private boolean restoreParent(Mobilet currentMobilet) {
        Mobilet parent = currentMobilet;
        
                    // Skip ancestors whose status is 4
                    while ((parent = parent.getParent()) != null) {
                        MitrInteger stat = (MitrInteger)getEntryValue(parent.pageName, 7);
                        int p_stat = (stat == null)?-1:stat.getValue();
                        if (p_stat != 4) break;
                    }
                    if (parent == null) return false;
                    setStatus(parent.pageName, 1, false);
                    this.currentMobilet = parent;
                    this.currentMobilet.setScreen(this.currentMobilet.screen);
                    this.currentMobilet.refresh();
                    return true;
        
    }
    
}
