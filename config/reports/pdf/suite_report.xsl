<?xml version="1.0" encoding="UTF-8"?>
<!-- The pdf type prints the html suite report (DBReports_suiteReport) that this stylesheet imports. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="../html/suite_report.xsl"/>
</xsl:stylesheet>
