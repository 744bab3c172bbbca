<?xml version="1.0" encoding="UTF-8"?>
<!-- The script report (DBReports_scriptReport): the script's status and each step with its result. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:template match="/result">
		<xsl:variable name="s" select="summary"/>
		<html><head><title><xsl:value-of select="$s/SCRIPTNAME"/></title></head><body>
			<h2><xsl:value-of select="$s/SCRIPTNAME"/>: <span class="{$s/SCRIPTSTATUS}"><xsl:value-of select="$s/SCRIPTSTATUS"/></span></h2>
			<p><xsl:value-of select="$s/STARTURL"/>, <xsl:value-of select="$s/STARTTIME"/> (<xsl:value-of select="$s/TIMETAKEN"/> ms).
				Steps: <xsl:value-of select="$s/TOTALSTEPS"/>, failures <xsl:value-of select="$s/FAILURES"/>, errors <xsl:value-of select="$s/ERRORS"/>.</p>
			<table border="1">
				<tr><th>Result</th><th>Step</th><th>Failure</th><th>Where</th></tr>
				<xsl:for-each select="steps/step">
					<tr class="{MESSAGETYPE}">
						<td><xsl:value-of select="MESSAGETYPE"/></td>
						<td><xsl:value-of select="STEPMESSAGE" disable-output-escaping="yes"/></td>
						<td><xsl:value-of select="FAILUREMESSAGE" disable-output-escaping="yes"/></td>
						<td><xsl:value-of select="DEBUGINFORMATION"/></td>
					</tr>
				</xsl:for-each>
			</table>
		</body></html>
	</xsl:template>
</xsl:stylesheet>
