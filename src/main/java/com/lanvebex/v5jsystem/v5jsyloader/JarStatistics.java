/*
 * Shows an AWT window for inspecting which jar entries were used and writes reports to a file
 * stream. addJar registers each jar's entries and sizes and lists the jar, in sorted order, in a
 * choice box. setDataIsUsed then marks entries as they are used. The three dump buttons write a
 * per-jar summary, every entry, or the used entries of the chosen jar, each headed by the step
 * name typed in the window. The checkbox sets the flag that setDataIsUsed passes to each entry.
 */
package com.lanvebex.v5jsystem.v5jsyloader;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class JarStatistics implements ActionListener, ItemListener {

	TextField	stepNameField;
	/**
	 * Report destination; stays System.out if the named file cannot be opened.
	 */
	PrintStream	out;
	
	Button dumpSummary;
	Button dumpJar;
	Button dumpFullAll;
	Checkbox trackFirstJarUsageCheck;
		
	Vector 		allJarInfo;
	/**
	 * Entry name to DataInfo; a later jar with the same entry name replaces the earlier mapping.
	 */
	Hashtable	classesToDataInfo;
	Choice		jarCB;
	boolean		trackFirstJarUsage	= false;
	String filename;

	public JarStatistics (String filename
	) {
	
	out = System.out;
	try
	{
	// The exception is swallowed below, so a bad filename silently leaves reports on standard
	// output.
	this.out=new PrintStream(new FileOutputStream(filename));
	}
	catch (Exception e){}
		allJarInfo = new Vector();
		classesToDataInfo = new Hashtable();

		// Rows from top to bottom: step name, summary dump, jar choice with its dump button, full
		// stats dump, then the tracking checkbox.
		Frame f = new Frame("JarStatistics");
		GridBagLayout gbl = new GridBagLayout();
		f.setLayout(gbl);
		GridBagConstraints gbc = new GridBagConstraints();

		Label text = new Label("Step name:");
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbl.setConstraints(text, gbc);
		f.add(text);

		stepNameField = new TextField(20);
		gbc.gridx++;
		// REMAINDER makes the component the last cell of its row, so the next label must reset
		// gridwidth to 1 and gridx to 0.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbl.setConstraints(stepNameField, gbc);
		f.add(stepNameField);
		
		text = new Label("Summary:");
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy++;
		gbl.setConstraints(text, gbc);
		f.add(text);

		dumpSummary = new Button ("dump");
		dumpSummary.addActionListener(this);
		gbc.anchor = GridBagConstraints.NORTHEAST;
		gbc.gridx++;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbl.setConstraints(dumpSummary, gbc);
		f.add(dumpSummary);

		text = new Label("Used classes from:");
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy++;
		gbl.setConstraints(text, gbc);
		f.add(text);
		jarCB = new Choice ();
		gbc.gridx++;
		// Only the choice stretches horizontally; fill and weightx are reset below so the
		// following button keeps its natural size.
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		gbl.setConstraints(jarCB, gbc);
		f.add(jarCB);
		
		dumpJar = new Button ("dump");
		dumpJar.addActionListener(this);
		gbc.anchor = GridBagConstraints.NORTHEAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		gbc.gridx++;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbl.setConstraints(dumpJar, gbc);
		f.add(dumpJar);

		text = new Label("Full stats:");
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy++;
		gbl.setConstraints(text, gbc);
		f.add(text);
		dumpFullAll = new Button ("dump");
		gbc.anchor = GridBagConstraints.NORTHEAST;
		dumpFullAll.addActionListener(this);
		gbc.gridx++;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbl.setConstraints(dumpFullAll, gbc);
		f.add(dumpFullAll);

		trackFirstJarUsageCheck = new Checkbox ("Track first Jar access", trackFirstJarUsage);
		trackFirstJarUsageCheck.addItemListener(this);
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.gridx = 0;
		gbc.gridy++;
		gbl.setConstraints(trackFirstJarUsageCheck, gbc);
		f.add(trackFirstJarUsageCheck);

		// placeholder item so that pack() sizes the choice wide enough
		jarCB.addItem("1234567890123456789012345678901234567890");
		f.validate();
        f.pack();
        // Clearing before the window is shown leaves the choice empty until addJar supplies real
        // jar names.
        jarCB.removeAll();
		
		f.setVisible(true);
        
	}

	
	/**
	 * Expects Integer sizes as values; an entry name starting with 'R' is recorded as a resource
	 * and any other name as a class.
	 */
	public void addJar (String jarname, Hashtable classesAndSize) {
		JarInfo ji = new JarInfo (jarname);
		Enumeration e = classesAndSize.keys();
		while (e.hasMoreElements()) {
			String cls = (String) e.nextElement();
			int s = ((Integer) classesAndSize.get(cls)).intValue();
			int type = DataInfo.CLASS;
            if (cls.length()> 0  && cls.charAt(0)=='R')
            type=DataInfo.RESOURCE;
            DataInfo di = new DataInfo (cls, s, type,  ji);
			classesToDataInfo.put(cls, di);
		}
		allJarInfo.addElement(ji);
		
		insertNameInJarChoice (jarname);
	}

	/**
	 * Names never registered through addJar are ignored.
	 */
	public void setDataIsUsed (String cls) {
		DataInfo di = (DataInfo) classesToDataInfo.get(cls);
		if (di == null)
			return;
		di.setIsUsed(trackFirstJarUsage);
	}

	/**
	 * Sizes print in Kb by integer division by 1000, so 2500 bytes shows as 2. Usage is the used
	 * size over total size; for example 300 used of 1200 prints 25.0%.
	 */
	public void dumpSummary (PrintStream out) {
	
			
		
        out.println("Step:\t" + stepNameField.getText());
        
        out.println("JARS\tclasses\tsize (Kb)\tused\tsize (Kb)\tresources\tsize (Kb)\tused\tsize (Kb)\tjar usage");
        int totalJarSize = 0, totalJarUsed = 0;
		for (int i = 0 ; i < allJarInfo.size() ; i++) {
			JarInfo ji = (JarInfo) allJarInfo.elementAt(i);
			totalJarSize += ji.sizeClasses + ji.sizeResources;
			totalJarUsed += ji.sizeUsedClasses + ji.sizeUsedResources;
			float usage = (float) (ji.sizeUsedClasses + ji.sizeUsedResources) / (ji.sizeClasses + ji.sizeResources) ;
			out.println (ji.name + "\t" + ji.nbClasses + "\t" + (ji.sizeClasses / 1000) + "\t" + ji.nbUsedClasses + "\t" + (ji.sizeUsedClasses / 1000)+ "\t" + ji.nbResources + "\t" + (ji.sizeResources / 1000) + "\t" + ji.nbUsedResources + "\t" + (ji.sizeUsedResources / 1000)+ "\t" + (100 * usage) + "%");
		}
		float usage = (float) totalJarUsed / totalJarSize ;
		out.println ("Total Jars size (Kb):\t" + totalJarSize / 1000);
		out.println ("Total Jars used size (Kb):\t" + totalJarUsed / 1000);
		out.println ("Total Jars usage:\t" + (100 * usage) + "%");
        
        out.println("");


	}

    /**
     * Rows follow Hashtable enumeration order, not any sorted order.
     */
    public void dumpFullStats (PrintStream out) {
        out.println("Step:\t" + stepNameField.getText());
        out.println("class/resource\tfrom Jar\tsize\tused");
        Enumeration e = classesToDataInfo.keys();
        
        while (e.hasMoreElements()) {
            String cls = (String) e.nextElement();
            DataInfo di = (DataInfo) classesToDataInfo.get(cls);
            out.println (cls + "\t" + di.jarInfo.name + "\t" + di.size + "\t" + di.used);
        }
        out.println("");
    }

	public void dumpJarStats (PrintStream out, String jar) {
        
		// Also covers an empty choice, whose selected item is null.
		if (jar == null || jar.length() == 0)
			return;
			
        out.println("Step:\t" + stepNameField.getText());
        out.println("Used classes and resources from [" + jar +"]:");
        
		JarInfo ji = null;
		for (int i = 0; i < allJarInfo.size() ; i++) {
			JarInfo aji = (JarInfo) allJarInfo.elementAt(i);
			if (aji.name.equals(jar)) {
				ji = aji;
				break;
			}
		}
		if (ji == null) {
			// This message goes to standard output, not to the report stream.
			System.out.println ("JarStatistics.dumpJarStats(" + jar + ") --> JAR not found");
			return;
		}
        
		Enumeration e = classesToDataInfo.keys();
		while (e.hasMoreElements()) {
			String cls = (String) e.nextElement();
			DataInfo di = (DataInfo) classesToDataInfo.get(cls);
			// Matches by JarInfo identity, so only entries added with the first registered jar of
			// that name are listed.
			if (di.jarInfo == ji && di.used) {
				out.println(cls);
			}
		}
        out.println("");

	}



	/**
	 * All three dump buttons share this listener and are told apart by event source.
	 */
	public void actionPerformed(ActionEvent ae) {
		if (ae.getSource() == dumpSummary) {
			dumpSummary(out);
		} else if (ae.getSource() == dumpFullAll) {
            dumpFullStats(out);
        } else if (ae.getSource() == dumpJar) {
			dumpJarStats(out, jarCB.getSelectedItem());
		} 
	}


	/**
	 * The new flag affects only setDataIsUsed calls made after this change.
	 */
	public void itemStateChanged(ItemEvent ie) {
		if (ie.getSource() == trackFirstJarUsageCheck) {
			trackFirstJarUsage = trackFirstJarUsageCheck.getState();
		}
	}

	
	/**
	 * Inserts before the first item that sorts after the name, keeping the list ascending; with
	 * items a.jar and c.jar, b.jar lands at index 1. Equal names are kept, not merged.
	 */
	private void insertNameInJarChoice (String jarname) {
		int nbItems = jarCB.getItemCount();
		boolean inserted = false;
		for (int i=0 ; i < nbItems ; i++) {
			if (jarCB.getItem(i).compareTo(jarname) > 0) {
				jarCB.insert(jarname, i);
				inserted = true;
				break;
			}
		}
		if (inserted == false) {
			jarCB.addItem(jarname);
		}
	}


} // JarStatistics
