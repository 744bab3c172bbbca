<?xml version="1.0" encoding="UTF-8"?>
<!-- The script report as a workbook: the script's status, then a row per step. Step and failure
     messages are stored escaped for HTML, so, as in the html type, they go out as stored and are not escaped again. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="/result">
		<xsl:variable name="s" select="summary"/>
		<workbook><table>
			<row><cell fontWeight="bold">Script</cell><cell fontWeight="bold">Status</cell><cell fontWeight="bold">Start URL</cell><cell fontWeight="bold">Time (ms)</cell></row>
			<row><cell><xsl:value-of select="$s/SCRIPTNAME"/></cell><cell><xsl:value-of select="$s/SCRIPTSTATUS"/></cell><cell><xsl:value-of select="$s/STARTURL"/></cell><cell><xsl:value-of select="$s/TIMETAKEN"/></cell></row>
			<row><cell fontWeight="bold">Result</cell><cell fontWeight="bold">Step</cell><cell fontWeight="bold">Failure</cell><cell fontWeight="bold">Where</cell></row>
			<xsl:for-each select="steps/step">
				<row><cell><xsl:value-of select="MESSAGETYPE"/></cell><cell><xsl:value-of select="STEPMESSAGE" disable-output-escaping="yes"/></cell><cell><xsl:value-of select="FAILUREMESSAGE" disable-output-escaping="yes"/></cell><cell><xsl:value-of select="DEBUGINFORMATION"/></cell></row>
			</xsl:for-each>
		</table></workbook>
	</xsl:template>
</xsl:stylesheet>
