/*
 * Entry point that picks the first screen and gives static code a way to reach the running MIDlet.
 * The constructor does all setup: it opens the log form, shows the splash screen if a
 * "RmsSystemConfig" record store exists and the language screen if not, then stores itself in
 * instance. startApp, pauseApp and destroyApp have empty bodies. The static helpers rely on
 * instance, so they only work after the constructor has run.
 */
package com.galratix.reader;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import unnamed.AppState;
import unnamed.LanguageSelectScreen;
import unnamed.LogForm;
import unnamed.RmsStorage;
import unnamed.SplashScreen;

public class RBRMidlet
	extends MIDlet
{
	private Display display = Display.getDisplay(this);
	
	private static RBRMidlet instance = null;
	public static LogForm logForm = null;
	
	public  RBRMidlet()
	{	
		logForm =  LogForm.open(null, display);
		if(display == null)
		{
			display = Display.getDisplay(this);
		}
		instance = this;
		String[] allRecordStoresNames = RecordStore.listRecordStores();// 列出所有的记录数据库
		// A saved system config means the app has run before; otherwise start with language selection
		if (containsString(allRecordStoresNames, "RmsSystemConfig"))
		{
			SplashScreen splashScreen = new SplashScreen(display);
			display.setCurrent(splashScreen);
		}
		else
		{
			LanguageSelectScreen languageSelectScreen = new LanguageSelectScreen(display);
			display.setCurrent(languageSelectScreen);
		}
		
	}
	
	private static boolean containsString(String[] in,String match) 
	{
		// listRecordStores returns null when the suite owns no record stores, so a first run falls
		// through to language selection.
		if(in==null) return false;
		for(int i=0;i<in.length;i++)
		{
			if(in[i].equals(match)) return true;
		}
		return false;		
	}

	public void startApp() throws MIDletStateChangeException 
	{
		
	}
	
	public void pauseApp() 
	{
		
	}
	
	public static Display  getDisplay()
	{
		// Resolves the display through the stored instance, so static callers need no MIDlet
		// reference.
		return Display.getDisplay(instance);
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException 
	{
		
	}
	
	public static void quitApp()
	{
		
		try 
		{
			// A failed save is only printed, and the exit below still runs.
			RmsStorage.saveSystemConfig(AppState.config);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
				
		try 
		{
			instance.destroyApp(false);
			instance.notifyDestroyed();
			instance = null;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Same exit as quitApp but leaves AppState.config unsaved.
	 */
	public static void quitAppWithoutUpdateRms()
	{
		try 
		{
			instance.destroyApp(false);
			instance.notifyDestroyed();
			instance = null;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	

	public void setCurrent(
			Displayable objDisplayable)
	{
		display.setCurrent(objDisplayable);
	}

	public void setCurrent(
			Alert objAlert,
			Displayable objDisplayable)
	{
		display.setCurrent(objAlert, objDisplayable);
	}
	public static void JumpWap()
	{
		try {
			// Asks the device to open the address; a platform that cannot handle it throws
			// ConnectionNotFoundException, which is only printed.
			instance.platformRequest("http://reader.example");
		} catch (ConnectionNotFoundException e) {
			e.printStackTrace();
		}
		
	}
}
