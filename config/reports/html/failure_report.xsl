<?xml version="1.0" encoding="UTF-8"?>
<!-- The failures of a suite (DBReports_failureReport, and a run's report folder): a row per failing line, with its scripts and messages. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:template match="/suites">
		<html><head><title>Failures</title></head><body>
			<xsl:for-each select="suite">
				<h2>Failures of <xsl:value-of select="suiteSummary/SUITENAME"/>: <xsl:value-of select="suiteSummary/SUITESTATUS"/></h2>
				<table border="1">
					<tr><th>Where</th><th>Steps</th><th>Scripts</th><th>Step</th><th>Failure</th></tr>
					<xsl:for-each select="failures/failure">
						<tr>
							<td><xsl:value-of select="LINE"/></td>
							<td><xsl:value-of select="NUM_STEPS"/></td>
							<td><xsl:value-of select="FAILED_SCRIPTS"/></td>
							<td><xsl:value-of select="STEPMESSAGE"/></td>
							<td><xsl:value-of select="FAILUREMESSAGES"/></td>
						</tr>
					</xsl:for-each>
				</table>
			</xsl:for-each>
		</body></html>
	</xsl:template>
</xsl:stylesheet>
