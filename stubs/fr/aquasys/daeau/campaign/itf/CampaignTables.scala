// Stand-in for the maker's shared library: where the campaign DAOs find each station type's stations and what was done at them, written from its callers in this project.
package fr.aquasys.daeau.campaign.itf

/**
 * Rule used by progress and follow-ups: a station is "done" over a period when it has at least one
 * measure (piezometry chroniques_brutes, pluviometry chroniques_pluvio, hydrometry chroniques_hydro),
 * operation (quality qualitometres_points_operations, by its start date) or visit of the campaign
 * (installation campagnes_visites) dated within the period, its end day included; a campaign
 * without a start or end date is open on that side.
 */
private[campaign] object CampaignTables {
  /** (station table, its id column, its code column) by station type. */
  def station(stationType: Int): (String, String, String) = stationType match {
    case 1 => ("piezometres", "codepiezometre", "codebss")
    case 2 => ("pluviometres", "codepluviometre", "identifiant")
    case 3 => ("qualitometres", "codequalitometre", "codebss")
    case 4 => ("stations_hydro", "codestation", "codehydro")
    case 7 => ("installations", "id", "code")
    case other => throw new IllegalArgumentException(s"Unknown campaign station type $other")
  }

  /** (table of what is done, its station column, its date column, extra condition on m and c) by station type. */
  def activity(stationType: Int): (String, String, String, String) = stationType match {
    case 1 => ("chroniques_brutes", "codepiezometre", "datemesure", "")
    case 2 => ("chroniques_pluvio", "codepluviometre", "datemesure", "")
    case 3 => ("qualitometres_points_operations", "codequalitometre", "datedebut", "")
    case 4 => ("chroniques_hydro", "codestation", "datemesure", "")
    case 7 => ("campagnes_visites", "codeinstallation", "datevisite", " and m.codecampagne = c.codecampagne")
    case other => throw new IllegalArgumentException(s"Unknown campaign station type $other")
  }

  /** SQL condition: m's date lies within [start, end] (end day included), each bound a SQL expression, null meaning open. */
  def within(date: String, start: String, end: String): String =
    s"m.$date >= coalesce(($start)::timestamp, '-infinity') and m.$date < coalesce(date_trunc('day', ($end)::timestamp) + interval '1 day', 'infinity')"

  /** Campaign columns with the number of its stations. */
  val campaignSelect: String =
    "select c.*, (select count(*) from campagnes_stations cs where cs.codecampagne = c.codecampagne)::int nbstations from campagnes c"
}
