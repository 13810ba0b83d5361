package dao.nature

import javax.inject.Inject

import anorm.SQL
import dao.nature.itf.NatureDao
import model.Nature
import play.api.db.Database
import util.AbstractDao

/**
  *
  * Gestion des accès à la table CODES_SANDRE pour ce qui concerne le champ PIEZOMETRES.CODENATURE
  *
  * @param database source de connexions
  *
  */
class AnormNatureDao @Inject()(implicit database: Database) extends NatureDao {

  /**
    *
    * Recherche de la nature pour le code nature spécifié
    *
    * @param code code à rechercher
    * @return un objet définissant la nature, si le code a été trouvé
    */
  override def find(code: Int): Option[Nature] = database.withConnection {
    implicit cnx =>
      // The names 'champ and 'code bound below must match the columns passed to findBy. singleOpt
      // gives None when no row matches and fails if several rows match.
      SQL(AbstractDao.findBy("codes_sandre", Seq("champ", "code")))
        .on(
          'champ -> "PIEZOMETRES.CODENATURE",
          'code -> code
        )
        .as(Nature.parser.singleOpt)
  }

  /**
    *
    * Extraction des natures de piézomètres
    *
    * @return la liste de tous les natures
    */
  override def getAll(): Seq[Nature] = database.withConnection {
    implicit cnx =>
      // Uses the same champ filter as find, written inline; no matching row yields an empty Seq.
      SQL("select * from codes_sandre where champ='PIEZOMETRES.CODENATURE'")
        .as(Nature.parser.*)
  }
}
