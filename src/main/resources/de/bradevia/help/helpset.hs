<?xml version="1.0" encoding="ISO-8859-1"?>
<!DOCTYPE helpset PUBLIC "-//Sun Microsystems Inc.//DTD JavaHelp HelpSet Version 2.0//EN" "http://java.sun.com/products/javahelp/helpset_2_0.dtd">
<helpset version="2.0">
  <title>Bradevia Hilfe</title>
  <maps>
    <homeID>intro</homeID>
    <mapref location="map.jhm"/>
  </maps>
  <view>
    <name>TOC</name>
    <label>Inhalt</label>
    <type>javax.help.TOCView</type>
    <data>toc.xml</data>
  </view>
  <presentation default="true">
    <name>main window</name>
    <size width="700" height="500"/>
    <title>Bradevia Hilfe</title>
  </presentation>
</helpset>
