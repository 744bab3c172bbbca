<?xml version="1.0" encoding="UTF-8"?>
<!-- The latest suites (DBReports_execute?type=excel), one row each. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="/suiteSummaries">
		<workbook><table>
			<row><cell fontWeight="bold">Suite</cell><cell fontWeight="bold">Browser</cell><cell fontWeight="bold">Status</cell><cell fontWeight="bold">Scripts</cell><cell fontWeight="bold">Passed</cell><cell fontWeight="bold">Failed</cell><cell fontWeight="bold">Started</cell><cell fontWeight="bold">Time (ms)</cell></row>
			<xsl:for-each select="suiteSummary">
				<row><cell><xsl:value-of select="SUITENAME"/></cell><cell><xsl:value-of select="BROWSERTYPE"/></cell><cell><xsl:value-of select="ROWSTATUS"/></cell><cell><xsl:value-of select="TOTALCOUNT"/></cell><cell><xsl:value-of select="PASSEDCOUNT"/></cell><cell><xsl:value-of select="FAILEDCOUNT"/></cell><cell><xsl:value-of select="STARTTIME"/></cell><cell><xsl:value-of select="TIMETAKEN"/></cell></row>
			</xsl:for-each>
		</table></workbook>
	</xsl:template>
</xsl:stylesheet>
