<?xml version="1.0" encoding="UTF-8"?>
<!-- The suite report as a workbook: each suite's status and counts, then a row per script. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="/suites">
		<workbook><table>
			<xsl:for-each select="suite">
				<xsl:variable name="s" select="suiteSummary"/>
				<row><cell fontWeight="bold">Suite</cell><cell fontWeight="bold">Browser</cell><cell fontWeight="bold">Status</cell><cell fontWeight="bold">Scripts</cell><cell fontWeight="bold">Passed</cell><cell fontWeight="bold">Failed</cell><cell fontWeight="bold">Time (ms)</cell></row>
				<row><cell><xsl:value-of select="$s/SUITENAME"/></cell><cell><xsl:value-of select="$s/BROWSERTYPE"/></cell><cell><xsl:value-of select="$s/SUITESTATUS"/></cell><cell><xsl:value-of select="$s/TOTALCOUNT"/></cell><cell><xsl:value-of select="$s/PASSEDCOUNT"/></cell><cell><xsl:value-of select="$s/FAILEDCOUNT"/></cell><cell><xsl:value-of select="$s/TIMETAKEN"/></cell></row>
				<row><cell fontWeight="bold">Script</cell><cell fontWeight="bold">Status</cell><cell fontWeight="bold">Steps</cell><cell fontWeight="bold">Failures</cell><cell fontWeight="bold">Errors</cell><cell fontWeight="bold">Time (ms)</cell></row>
				<xsl:for-each select="scriptSummaries/summary">
					<row><cell><xsl:value-of select="SCRIPTNAME"/></cell><cell><xsl:value-of select="SCRIPTSTATUS"/></cell><cell><xsl:value-of select="TOTALSTEPS"/></cell><cell><xsl:value-of select="FAILURES"/></cell><cell><xsl:value-of select="ERRORS"/></cell><cell><xsl:value-of select="TIMETAKEN"/></cell></row>
				</xsl:for-each>
			</xsl:for-each>
		</table></workbook>
	</xsl:template>
</xsl:stylesheet>
