-- Users' rights on stations: a station id, or ALL for every station of the type, per module.
CREATE TABLE droits_stations_utilisateurs (
  login varchar(255) NOT NULL,
  type_station varchar(50) NOT NULL,
  module varchar(50) NOT NULL,
  station varchar(255) NOT NULL,
  PRIMARY KEY (login, type_station, module, station)
);

-- Sandre codes (natures of piezometers and other lists), by field.
CREATE TABLE codes_sandre (
  champ varchar(255) NOT NULL,
  code integer NOT NULL,
  nom varchar(255),
  libellelong text,
  mnemonique varchar(255),
  PRIMARY KEY (champ, code)
);

-- Area B: quality data (qualitometers, links, operations, samples, analysis thresholds,
-- problems/solutions, users' saved station lists).
CREATE TABLE qualitometres (
  codequalitometre integer PRIMARY KEY,
  codebss varchar(40),
  nom varchar(255),
  typestation varchar(2),
  codebassinversant varchar(40),
  codecontact double precision,
  datemaj timestamp,
  loginmaj varchar(50)
);

CREATE TABLE lien_stations (
  idstation varchar(40) NOT NULL,
  typestation integer NOT NULL,
  idstationliee varchar(40) NOT NULL,
  typestationliee integer NOT NULL,
  PRIMARY KEY (idstation, typestation, idstationliee, typestationliee)
);

CREATE TABLE lien_qualito_reseaux (
  codequalitometre integer NOT NULL,
  codereseau varchar(10) NOT NULL,
  datedebut timestamp,
  datefin timestamp
);

CREATE TABLE qualitometres_points_operations (
  codequalitometre integer NOT NULL,
  codeoperation integer NOT NULL,
  datedebut timestamp,
  codepoint integer,
  qualification integer,
  statut integer,
  supportbiologique integer,
  codeproducteur integer,
  codepreleveur integer,
  codedeterminateur integer,
  commentaires varchar(2000),
  longeur double precision,
  largeurmoyenne double precision,
  interpretation varchar(2000),
  modeconservationprincipal varchar(10),
  modeconservationsecondaire varchar(10),
  superficiemouillee double precision,
  situationparticuliere varchar(2000),
  protocolebiologique varchar(10),
  vitesse varchar(10),
  ombrag varchar(10),
  continu varchar(10),
  commentaireresultat varchar(2000),
  microprelevement varchar(10),
  saisonnalite varchar(10),
  localisation varchar(255),
  contactproducteur integer,
  contactpreleveur integer,
  contactdeterminateur integer,
  methodeanalyse varchar(255),
  accreditation varchar(10),
  bancarisationautorise varchar(10),
  codecampagne integer,
  datemaj timestamp,
  loginmaj varchar(50),
  PRIMARY KEY (codequalitometre, codeoperation)
);

CREATE TABLE prelevements (
  codequalitometre integer NOT NULL,
  numprelevement integer NOT NULL,
  codeoperation integer NOT NULL,
  datedebut timestamp NOT NULL,
  heuredebut timestamp,
  commentaire varchar(2000),
  codeproducteurprincipal integer,
  referenceproducteurprincipal varchar(100),
  codesupportprincipal varchar(5),
  codefractionprincipal varchar(5),
  niveaupiezoavantprelevement varchar(20),
  representativite integer,
  operateur varchar(100),
  profdebut double precision,
  proffin double precision,
  numlaboprincipal varchar(100),
  codelaboprincipal double precision,
  referencelaboprincipal varchar(100),
  PRIMARY KEY (codequalitometre, numprelevement)
);

CREATE TABLE analyses_seuils_stations (
  typestation varchar(10) NOT NULL,
  codeparametre varchar(10) NOT NULL,
  typeseuil integer,
  typeliste integer,
  PRIMARY KEY (typestation, codeparametre)
);

CREATE TABLE evt_problemes (
  codeprobleme integer PRIMARY KEY,
  description varchar(255),
  actif boolean,
  codeproblemeprincipal integer,
  datemaj timestamp,
  loginmaj varchar(50),
  datefin timestamp
);

CREATE TABLE evt_solutions (
  codesolution integer PRIMARY KEY,
  description varchar(255),
  actif boolean,
  datemaj timestamp,
  loginmaj varchar(50),
  changementmateriel boolean,
  degradation boolean,
  datefin timestamp
);

CREATE TABLE evt_problemes_solutions (
  codeprobleme integer NOT NULL,
  codesolution integer NOT NULL
);

-- Users' saved station lists (FILTER_STATION_READ).
CREATE TABLE listes_stations (
  codeliste serial PRIMARY KEY,
  login varchar(50) NOT NULL,
  module varchar(50) NOT NULL,
  nom varchar(255) NOT NULL
);

CREATE TABLE listes_stations_elements (
  codeliste integer NOT NULL,
  idstation integer NOT NULL,
  PRIMARY KEY (codeliste, idstation)
);

-- Template of the per-station analyses tables (see README): one table per BSS code, named
-- analyses_<bss code with '-', '/', ' ' and '.' replaced by '_'>, made with
--   CREATE TABLE analyses_07_2x_01_5 (LIKE analyses_modele INCLUDING ALL);
CREATE TABLE analyses_modele (
  numanalyse integer NOT NULL,
  numprelevement integer NOT NULL,
  codequalitometre integer NOT NULL,
  dateanalyse timestamp,
  heureanalyse timestamp,
  codeproducteur integer,
  referenceproducteur varchar(100),
  codelabo double precision,
  numlabo varchar(100),
  referencelabo varchar(100),
  accreditation varchar(10),
  resultat double precision,
  codeparametre varchar(10),
  codeunite varchar(10),
  coderemarque varchar(10),
  codelieu varchar(10),
  codedifficulte varchar(10),
  codequalification varchar(1),
  codemethode varchar(10),
  codefraction varchar(5),
  codemethodefraction varchar(10),
  codesupport varchar(5),
  statutmesure varchar(1),
  commentaireanalyse varchar(2000),
  commentaireresultat varchar(2000),
  numechantillon varchar(100),
  incertitudeanalytique double precision,
  codesolvant varchar(10),
  methodeextraction varchar(10),
  rendementextraction double precision,
  volumefiltre double precision,
  coderesponsable varchar(100),
  resultatref varchar(100),
  limitequantification double precision,
  limitedetection double precision,
  seuilsaturation double precision,
  numoperation integer,
  numdossier varchar(100),
  profdebut double precision,
  proffin double precision,
  PRIMARY KEY (codequalitometre, numanalyse)
);

-- Area C: station events, their problem/solution links, application parameters
CREATE TABLE IF NOT EXISTS evenements (
  codepiezometre integer NOT NULL,
  numero integer NOT NULL,
  dateevenement timestamp,
  heureevenement timestamp,
  type varchar,
  commentaires text,
  probleme text,
  solution text,
  datecloture timestamp,
  datefin timestamp,
  PRIMARY KEY (codepiezometre, numero)
);

CREATE TABLE IF NOT EXISTS evenements_pluvio (
  codepluviometre integer NOT NULL,
  numero integer NOT NULL,
  dateevenement timestamp,
  heureevenement timestamp,
  type varchar,
  commentaires text,
  probleme text,
  solution text,
  datecloture timestamp,
  datefin timestamp,
  PRIMARY KEY (codepluviometre, numero)
);

CREATE TABLE IF NOT EXISTS evenements_qualito (
  codequalitometre integer NOT NULL,
  numero integer NOT NULL,
  dateevenement timestamp,
  heureevenement timestamp,
  type varchar,
  commentaires text,
  probleme text,
  solution text,
  datecloture timestamp,
  datefin timestamp,
  PRIMARY KEY (codequalitometre, numero)
);

CREATE TABLE IF NOT EXISTS evenements_hydro (
  codestation integer NOT NULL,
  numero integer NOT NULL,
  dateevenement timestamp,
  heureevenement timestamp,
  type varchar,
  commentaires text,
  probleme text,
  solution text,
  datecloture timestamp,
  datefin timestamp,
  PRIMARY KEY (codestation, numero)
);

CREATE TABLE IF NOT EXISTS evenements_unites_prod (
  codeinstallation integer NOT NULL,
  numero integer NOT NULL,
  dateevenement timestamp,
  heureevenement timestamp,
  type varchar,
  commentaires text,
  probleme text,
  solution text,
  datecloture timestamp,
  datefin timestamp,
  PRIMARY KEY (codeinstallation, numero)
);

CREATE TABLE IF NOT EXISTS evenements_udi (
  codeinstallation integer NOT NULL,
  numero integer NOT NULL,
  dateevenement timestamp,
  heureevenement timestamp,
  type varchar,
  commentaires text,
  probleme text,
  solution text,
  datecloture timestamp,
  datefin timestamp,
  PRIMARY KEY (codeinstallation, numero)
);

CREATE TABLE IF NOT EXISTS evenements_installations (
  codeinstallation integer NOT NULL,
  numero integer NOT NULL,
  dateevenement timestamp,
  heureevenement timestamp,
  type varchar,
  commentaires text,
  probleme text,
  solution text,
  datecloture timestamp,
  datefin timestamp,
  PRIMARY KEY (codeinstallation, numero)
);

CREATE TABLE IF NOT EXISTS evt_station_probleme_solution (
  idstation integer NOT NULL,
  typestation integer NOT NULL,
  idevenement integer NOT NULL,
  probleme integer NOT NULL,
  solution integer NOT NULL,
  PRIMARY KEY (idstation, typestation, idevenement, probleme, solution)
);

CREATE TABLE IF NOT EXISTS parametres_sieau (
  parametre varchar PRIMARY KEY,
  valeur varchar
);

-- Area D: piezometers, their link tables and their raw measures.
CREATE TABLE IF NOT EXISTS piezometres (
  codepiezometre integer PRIMARY KEY,
  codebss varchar(50),
  designation varchar(50),
  nom varchar(255),
  codecommune varchar(10),
  datecreation timestamp,
  datefermeture timestamp,
  x double precision,
  y double precision,
  typeprojection integer,
  altitude double precision,
  codenature integer,
  codebassinversant integer,
  codecontact integer,
  commentaire text,
  usermaj varchar(255),
  datemaj timestamp
);

-- New piezometers' ids.
CREATE SEQUENCE IF NOT EXISTS piezometres_ids;

CREATE TABLE IF NOT EXISTS lien_piezo_masse_eau (
  codepiezometre integer NOT NULL,
  code_me varchar(50) NOT NULL,
  PRIMARY KEY (codepiezometre, code_me)
);

CREATE TABLE IF NOT EXISTS lien_piezo_aquifere (
  codepiezometre integer NOT NULL,
  codeaquifere integer NOT NULL,
  PRIMARY KEY (codepiezometre, codeaquifere)
);

-- Ground altitudes (NGF) of a piezometer over time.
CREATE TABLE IF NOT EXISTS piezometres_systemes_altimetriques (
  codepiezometre integer NOT NULL,
  numero integer NOT NULL,
  datedebut timestamp,
  datefin timestamp,
  altitude double precision,
  precision double precision,
  commentaire text,
  PRIMARY KEY (codepiezometre, numero)
);

-- Landmarks (repères): height above the ground over time.
CREATE TABLE IF NOT EXISTS piezometres_reperes (
  codepiezometre integer NOT NULL,
  numero integer NOT NULL,
  datedebut timestamp,
  datefin timestamp,
  hauteur double precision,
  commentaire text,
  PRIMARY KEY (codepiezometre, numero)
);

CREATE TABLE IF NOT EXISTS piezometres_accessibilites (
  codepiezometre integer NOT NULL,
  numero integer NOT NULL,
  description text,
  commentaire text,
  PRIMARY KEY (codepiezometre, numero)
);

-- Contributors (intervenants) of piezometers.
CREATE TABLE IF NOT EXISTS piezometres_intervenants (
  codepiezometre integer NOT NULL,
  numero integer NOT NULL,
  codeintervenant integer NOT NULL,
  typeintervenant integer,
  datedebut timestamp,
  datefin timestamp,
  PRIMARY KEY (codepiezometre, numero)
);

-- Raw measures of piezometers; typeid -1 is the raw piezometric chronic.
CREATE TABLE IF NOT EXISTS chroniques_brutes (
  codepiezometre integer NOT NULL,
  typeid integer NOT NULL DEFAULT -1,
  datemesure timestamp NOT NULL,
  valeurmesure double precision,
  valeurmesurecorrigee double precision,
  valeurngf double precision,
  valeurngfcorrigee double precision,
  qualificationmesure integer,
  statutmesure integer,
  PRIMARY KEY (codepiezometre, typeid, datemesure)
);

-- Area E: hydrometric stations, pluviometers, installations, contacts, links of hydrometric stations.
CREATE TABLE IF NOT EXISTS stations_hydro (
  codestation integer PRIMARY KEY,
  codehydro varchar(50),
  nom varchar(255),
  codecommune varchar(10),
  datecreation timestamp,
  datefermeture timestamp,
  x double precision,
  y double precision,
  typeprojection integer,
  altitude double precision,
  nomcourseau varchar(255),
  codecontact integer,
  usermaj varchar(255),
  datemaj timestamp
);

CREATE TABLE IF NOT EXISTS lien_hydro_masse_eau (
  codestation integer NOT NULL,
  code_me varchar(50) NOT NULL,
  PRIMARY KEY (codestation, code_me)
);

CREATE TABLE IF NOT EXISTS pluviometres (
  codepluviometre integer PRIMARY KEY,
  identifiant varchar(50),
  nom varchar(255),
  codecommune varchar(10),
  datecreation timestamp,
  datefermeture timestamp,
  x double precision,
  y double precision,
  typeprojection integer,
  altitude double precision,
  codecontact integer,
  usermaj varchar(255),
  datemaj timestamp
);

CREATE TABLE IF NOT EXISTS installations (
  id integer PRIMARY KEY,
  code varchar(50),
  nom varchar(255),
  codecommune varchar(10),
  x double precision,
  y double precision,
  typeprojection integer,
  codecontact integer,
  usermaj varchar(255),
  datemaj timestamp
);

CREATE TABLE IF NOT EXISTS contacts (
  code serial PRIMARY KEY,
  nom varchar(255) NOT NULL,
  adresse varchar(255),
  codepostal varchar(10),
  ville varchar(255),
  telephone varchar(50),
  mobile varchar(50),
  email varchar(255),
  commentaire text
);

-- Contributors (intervenants) of qualitometers, hydrometric stations and pluviometers, by kind of contribution.
CREATE TABLE IF NOT EXISTS qualitometres_intervenants (
  codequalitometre integer NOT NULL,
  codeintervenant integer NOT NULL,
  typeintervenant integer NOT NULL,
  PRIMARY KEY (codequalitometre, codeintervenant, typeintervenant)
);

CREATE TABLE IF NOT EXISTS stations_hydro_intervenants (
  codestation integer NOT NULL,
  codeintervenant integer NOT NULL,
  typeintervenant integer NOT NULL,
  PRIMARY KEY (codestation, codeintervenant, typeintervenant)
);

CREATE TABLE IF NOT EXISTS pluviometres_intervenants (
  codepluviometre integer NOT NULL,
  codeintervenant integer NOT NULL,
  typeintervenant integer NOT NULL,
  PRIMARY KEY (codepluviometre, codeintervenant, typeintervenant)
);

-- Names of watermasses and aquifers (referentials read with the stations' links).
CREATE TABLE IF NOT EXISTS masses_eaux (
  code_me varchar(50) PRIMARY KEY,
  libelle varchar(255)
);

CREATE TABLE IF NOT EXISTS aquiferes (
  codeaquifere integer PRIMARY KEY,
  libelle varchar(255)
);

-- Measures of pluviometers (added by area F for campaign progress; minimal).
CREATE TABLE IF NOT EXISTS chroniques_pluvio (
  codepluviometre integer NOT NULL,
  typeid integer NOT NULL DEFAULT 1,
  datemesure timestamp NOT NULL,
  valeurmesure double precision,
  PRIMARY KEY (codepluviometre, typeid, datemesure)
);

-- Area F: campaigns, their stations, parameters, plannings, installation visits and their actions, files.
CREATE TABLE IF NOT EXISTS campagnes (
  codecampagne serial PRIMARY KEY,
  typestation integer NOT NULL,
  nom varchar(255) NOT NULL,
  typecampagne integer,
  datedebut timestamp,
  datefin timestamp,
  statut integer,
  codecontact integer,
  commentaire text,
  loginmaj varchar(255),
  datemaj timestamp
);

CREATE TABLE IF NOT EXISTS campagnes_stations (
  codecampagne integer NOT NULL,
  codestation integer NOT NULL,
  ordrevisite integer,
  PRIMARY KEY (codecampagne, codestation)
);

CREATE TABLE IF NOT EXISTS campagnes_parametres (
  codecampagne integer NOT NULL,
  codeparametre varchar(50) NOT NULL,
  codeunite varchar(50),
  codefraction varchar(50)
);

CREATE TABLE IF NOT EXISTS campagnes_plannings (
  id serial PRIMARY KEY,
  codecampagne integer NOT NULL,
  datedebut timestamp NOT NULL,
  datefin timestamp NOT NULL,
  commentaire text
);

CREATE TABLE IF NOT EXISTS campagnes_visites (
  codecampagne integer NOT NULL,
  codeinstallation integer NOT NULL,
  datevisite timestamp,
  commentaire text,
  loginmaj varchar(255),
  PRIMARY KEY (codecampagne, codeinstallation)
);

CREATE TABLE IF NOT EXISTS campagnes_visites_actions (
  id serial PRIMARY KEY,
  codecampagne integer NOT NULL,
  codeinstallation integer NOT NULL,
  commentaire text,
  criticite integer,
  echeance timestamp,
  realisee boolean
);

CREATE TABLE IF NOT EXISTS campagnes_fichiers (
  codecampagne integer NOT NULL,
  nom varchar(255) NOT NULL,
  chemin varchar(1024),
  datemaj timestamp
);

-- Area G: situation maps, their calculated indicators, hydrometric measures, predictions and learnings.
CREATE TABLE cartes_situation (
    id serial PRIMARY KEY,
    typestation varchar(50) NOT NULL,
    nom varchar(255),
    typeid integer,
    typeindicateur integer,
    parametres text,
    datelancement timestamp
);

CREATE TABLE indicateurs_calcules (
    typestation varchar(50) NOT NULL,
    idcarte integer NOT NULL,
    idstation integer NOT NULL,
    datecalcul timestamp NOT NULL,
    typeindicateur integer,
    valeur double precision,
    classe integer,
    seuil varchar(255),
    PRIMARY KEY (typestation, idcarte, idstation, datecalcul)
);

CREATE TABLE chroniques_hydro (
    codestation integer NOT NULL,
    datemesure timestamp NOT NULL,
    typeid integer NOT NULL DEFAULT 4,
    valeurmesure double precision,
    valeurmesurecorrigee double precision,
    PRIMARY KEY (codestation, typeid, datemesure)
);

CREATE TABLE mesures_predites (
    id serial PRIMARY KEY,
    typestation varchar(50) NOT NULL,
    idstation integer NOT NULL,
    typeid integer NOT NULL,
    datesimulation timestamp NOT NULL,
    datemesure timestamp NOT NULL,
    horizon integer NOT NULL,
    valeur double precision,
    nomserie varchar(255),
    idmodele integer,
    source varchar(255)
);

CREATE TABLE apprentissages_iaeau (
    id serial PRIMARY KEY,
    typestation integer NOT NULL,
    idstation integer NOT NULL,
    typeid integer,
    modele varchar(255),
    parametres text,
    horizon integer,
    dateapprentissage timestamp
);

-- Area H: data types, temporary exports, jobs
CREATE TABLE IF NOT EXISTS types_donnees (
  code_projet varchar NOT NULL,
  id integer NOT NULL,
  libelle varchar NOT NULL,
  unite varchar,
  nb_decimales integer,
  PRIMARY KEY (code_projet, id)
);

CREATE TABLE IF NOT EXISTS exports_tmp (
  id serial PRIMARY KEY,
  login varchar NOT NULL,
  type_station varchar NOT NULL,
  type_export varchar,
  parametres text,
  chemin_fichier varchar,
  statut varchar,
  date_creation timestamp,
  id_job integer,
  planifie boolean
);

CREATE TABLE IF NOT EXISTS jobs (
  id integer PRIMARY KEY,
  nom varchar,
  type_job varchar,
  parametres text,
  cron varchar
);

-- The job service's two temporary export jobs: run now (-2) and run on a schedule (-20).
INSERT INTO jobs (id, nom, type_job) VALUES (-2, 'Export tmp', 'exportTmp'), (-20, 'Export tmp planifié', 'exportTmp')
  ON CONFLICT (id) DO NOTHING;

-- Area C: the station columns that AnormStationEventDao's monitored-stations query reads.
ALTER TABLE qualitometres ADD COLUMN IF NOT EXISTS codecommune varchar(10);
ALTER TABLE qualitometres ADD COLUMN IF NOT EXISTS designation varchar(255);
ALTER TABLE qualitometres ADD COLUMN IF NOT EXISTS datecreation timestamp;
ALTER TABLE qualitometres ADD COLUMN IF NOT EXISTS datefermeture timestamp;
ALTER TABLE qualitometres ADD COLUMN IF NOT EXISTS x double precision;
ALTER TABLE qualitometres ADD COLUMN IF NOT EXISTS y double precision;
ALTER TABLE qualitometres ADD COLUMN IF NOT EXISTS typeprojection integer;
ALTER TABLE qualitometres ADD COLUMN IF NOT EXISTS altitude double precision;

