/*
 * Loads every class in the app's own dex whose fully qualified name contains a given string.
 * DexFile lists the class names in the installed package file, and each match is loaded through
 * the context class loader with static initializers run. Any other kind of loader raises
 * RouteException.
 */
package com.lorvavo.mobile.gm.util;

import android.content.Context;

import com.lorvavo.mobile.gm.error.RouteException;

import dalvik.system.DexFile;
import dalvik.system.PathClassLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

public class PackageScanner {
	
	public static Collection<Class<?>> scanClasses(Context c, String packageName)throws Exception{   
		  Collection<Class<?>> containers = new ArrayList<Class<?>>();   
		  ClassLoader loader = Thread  
		    .currentThread()  
		    .getContextClassLoader();   
		  if(loader instanceof PathClassLoader){   
		   PathClassLoader loader_=(PathClassLoader)loader;   
		   // read the class entries of the app's dex file
		   DexFile dexFile = new dalvik.system.DexFile(c.getPackageResourcePath());   
		   Enumeration<?> entries = dexFile.entries();   
		   while (entries.hasMoreElements()) {  
		    String className = (String) entries.nextElement();   
		    // load every class whose name contains the given package name
		    if(className.contains(packageName)){   
		     // With initialize set to true, static initializers run here, and a failure in any of
		     // them ends the whole scan.
		     containers.add(Class.forName(className, true, loader_));   
		    }   
		   }   
		  }else{   
		   throw new RouteException("classLoader error");   
		  }   
		  return containers;   
	}

}
