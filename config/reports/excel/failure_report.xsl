<?xml version="1.0" encoding="UTF-8"?>
<!-- The failures of a suite as a workbook: a row per failing line, with its scripts and messages. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="/suites">
		<workbook><table>
			<row><cell fontWeight="bold">Where</cell><cell fontWeight="bold">Steps</cell><cell fontWeight="bold">Scripts</cell><cell fontWeight="bold">Step</cell><cell fontWeight="bold">Failure</cell></row>
			<xsl:for-each select="suite/failures/failure">
				<row><cell><xsl:value-of select="LINE"/></cell><cell><xsl:value-of select="NUM_STEPS"/></cell><cell><xsl:value-of select="FAILED_SCRIPTS"/></cell><cell><xsl:value-of select="STEPMESSAGE"/></cell><cell><xsl:value-of select="FAILUREMESSAGES"/></cell></row>
			</xsl:for-each>
		</table></workbook>
	</xsl:template>
</xsl:stylesheet>
