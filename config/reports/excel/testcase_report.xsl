<?xml version="1.0" encoding="UTF-8"?>
<!-- The test cases of a suite as a workbook, a row each. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="/">
		<workbook><table>
			<row><cell fontWeight="bold">Test case</cell><cell fontWeight="bold">Script</cell><cell fontWeight="bold">Status</cell><cell fontWeight="bold">Time (ms)</cell><cell fontWeight="bold">Failure</cell></row>
			<xsl:for-each select="//testCaseSummary">
				<row><cell><xsl:value-of select="TESTCASEREPORTID"/></cell><cell><xsl:value-of select="SCRIPTNAME"/></cell><cell><xsl:value-of select="TCSTATUS"/></cell><cell><xsl:value-of select="TIMETAKEN"/></cell><cell><xsl:value-of select="FAILUREMESSAGE"/></cell></row>
			</xsl:for-each>
		</table></workbook>
	</xsl:template>
</xsl:stylesheet>
