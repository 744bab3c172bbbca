<?xml version="1.0" encoding="UTF-8"?>
<!-- The coverage of the scripts themselves in a run's report folder: the code coverage page, linked to the script pages in their own folder. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="js_code_coverage_report.xsl"/>
	<xsl:param name="dir" select="'codecoverage_sahi'"/>
</xsl:stylesheet>
