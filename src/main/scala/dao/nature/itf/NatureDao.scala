package dao.nature.itf

import com.google.inject.ImplementedBy
import dao.nature.AnormNatureDao
import model.Nature

/**
  *
  * Définition des opérations d'accès à la nature
  *
  */
@ImplementedBy(classOf[AnormNatureDao])
trait NatureDao {

  /**
    *
    * Recherche de la nature pour le code nature spécifié
    *
    * @param code code à rechercher
    * @return un objet définissant la nature, si le code a été trouvé
    */
  def find(code: Int): Option[Nature]

  /**
    *
    * Extraction des natures de piézomètres
    *
    * @return la liste de tous les natures
    */
  def getAll(): Seq[Nature]
}
